package com.fenranix.lib.provision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import stand.PlatformServer;

/**
 * Starts the platform stand-in, points the SDK at it, resets the SDK's static state and starts the
 * SDK the way the game does, on a plain host activity.
 */
public abstract class SdkTestBase {
    protected static final String GAME_KEY = "gamekey1";
    protected PlatformServer server;
    protected Activity host;
    protected final List<String> fired = new ArrayList<String>();

    @Before
    public void startSdk() throws Exception {
        server = new PlatformServer(GAME_KEY).start();
        PlatformApi.setUrls(server.baseUrl(), server.supportUrl(), server.paymentListUrl());
        resetSdk();
        host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        GameProxy.onCreate(host, "game1", GAME_KEY, "pubkey", null, null);
    }

    /** Nobody logged in, no product ids, no page open, back key free: the SDK's static state of a new process. */
    public static void resetSdk() {
        Session.setLogin(null, Session.LoginType.NOT_LOGIN, null);
        Session.getEntries().clear();
        GameProxy.isSDKOpened = false;
        BaseMethod.floatView = null;
        BaseMethod.getStack().clear();
        try {
            // a test that ends within 300 ms of a back press leaves the key locked
            java.lang.reflect.Field keyLocked = GameProxy.class.getDeclaredField("keyLocked");
            keyLocked.setAccessible(true);
            keyLocked.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each name adds itself to fired every time its callback runs, so fired shows both count and
     * order.
     */
    protected void record(final String... names) {
        for (final String name : names) {
            BaseMethod.listenAlways(name, new ApiCallBack() {
                @Override
                public void run() {
                    fired.add(name);
                }
            });
        }
    }

    /**
     * Runs only tasks already due. The looper clock does not advance.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View content(Activity activity) {
        // The activity's content root, where the SDK's pages are added.
        return activity.findViewById(android.R.id.content);
    }
}
