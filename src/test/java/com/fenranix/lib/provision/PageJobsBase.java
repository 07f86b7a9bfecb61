package com.fenranix.lib.provision;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

/** Works the SDK's pages as a user does: types into fields, taps the art on screen, waits for the server. */
public abstract class PageJobsBase extends SdkTestBase {

    /** The advertising id is made on a thread that onCreate starts; guest and bind send it, so wait for it. */
    @Before
    public void waitForAdvertisingId() {
        await(() -> {
            String id = host.getSharedPreferences("fenranix_advertising", 0).getString("advertising_id", null);
            return id != null && id.equals(BaseMethod.advertisingId);
        });
    }

    /** Idles the main looper (where Volley answers) until the condition holds, failing after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The 10 s limit is real time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The sleep gives Volley's network threads time to answer; idle() alone only runs
                // what is already posted.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Advances the main looper's clock. Work delayed by N ms runs only after later(N) or more,
     * since await's idle() runs what is due now.
     */
    protected static void later(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Taps the n-th image drawn from the named art, or its nearest parent that takes the tap. */
    public static void tap(View root, String art, int nth) {
        List<View> found = new ArrayList<View>();
        art(root, BaseMethod.getDrawable(art), found);
        // The message names the missing art when fewer than nth + 1 images match.
        assertTrue(art, found.size() > nth);
        View view = found.get(nth);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    public static void tap(View root, String art) {
        tap(root, art, 0);
    }

    protected static boolean shows(View root, String art) {
        List<View> found = new ArrayList<View>();
        art(root, BaseMethod.getDrawable(art), found);
        return !found.isEmpty();
    }

    private static void art(View root, int id, List<View> into) {
        if (root instanceof ImageView) {
            Drawable d = ((ImageView) root).getDrawable();
            // Only images whose drawable was made from that exact resource count. An image whose
            // drawable is replaced by another resource no longer matches.
            if (d != null && shadowOf(d).getCreatedFromResId() == id) into.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) art(((ViewGroup) root).getChildAt(i), id, into);
        }
    }

    /** Types the texts into the page's editable fields, in their order on screen. */
    public static void type(View page, String... texts) {
        List<EditText> fields = fields(page);
        // Fields are matched by index, so extra texts fail and missing ones leave later fields as
        // they were.
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
    }

    protected static List<EditText> fields(View root) {
        List<EditText> into = new ArrayList<EditText>();
        // Disabled fields are skipped, so indices count only the fields that can be typed into.
        if (root instanceof EditText && root.isEnabled()) into.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) into.addAll(fields(((ViewGroup) root).getChildAt(i)));
        }
        return into;
    }

    /** The message of the alert shown last, or null. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed or hidden dialog counts as no alert.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The page of the given type on top of the SDK's page stack. */
    public static <T> T top(Class<T> type) {
        return type.cast(BaseMethod.peek());
    }
}
