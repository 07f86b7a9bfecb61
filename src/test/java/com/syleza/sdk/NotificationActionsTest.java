/*
 * Tests what happens when a user acts on an SDK notification. Tapping the body or a button must
 * open its deep link, log a click event and cancel the notification, and special buttons must open
 * the quick-reply or email-capture activity or copy a code to the clipboard. The helpers act as
 * the system: tap sends a PendingIntent and drains the main looper and queued jobs,
 * startedActivities drains the activity starts Robolectric recorded, and pushWithButton delivers a
 * two-card carousel with one extra action. Tests call startedActivities once before a tap to
 * discard earlier starts, so index 0 afterwards is the activity the tap opened.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fenranix.rise.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NotificationActionsTest extends SdkTestBase {

    /** Sends a notification's PendingIntent as the system does on a tap, and runs the jobs. */
    void tap(PendingIntent intent) throws Throwable {
        // Sending only posts the intent; idling the main looper delivers it, and runJobs then runs
        // any jobs the receiving component queued.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
    }

    List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity removes each intent it returns and gives null once none are left,
        // so this call also clears the record.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        return started;
    }

    /** A carousel whose one button is the given action. */
    void pushWithButton(JSONObject action) throws Throwable {
        QG.initializeSdk(app, "app1");
        JSONArray cards = new JSONArray().put(new JSONObject().put("title", "A")).put(new JSONObject().put("title", "B"));
        // The intent is built the same way deliver builds it in the base class, with the JSON in
        // the message extra.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender1")
                .putExtra("message", push(42, "carousel", "Offer").put("carousel", cards)
                        .put("actions", new JSONArray().put(action)).toString());
        Robolectric.buildService(QGFcmListenerService.class, push).create().startCommand(0, 1);
        runJobs();
    }

    @Test
    public void tappingTheNotificationOpensItsDeepLinkLogsAndCancels() throws Throwable {
        QG.initializeSdk(app, "app1");
        // This test hands the message straight to the notification job service with the SDK's
        // action, without going through the FCM listener.
        NotificationJobIntentService.enqueueIntent(app, new Intent(QgConstants.qgAction).putExtra("message",
                push(41, "basic", "Shop").put("deepLink", "game://shop").put("qgPayload", new JSONObject().put("item", "sword")).toString()));
        runJobs();
        // Discards earlier recorded starts so that get(0) below is the activity the tap opened.
        startedActivities();
        tap(shown().contentIntent);

        // The tap must also cancel the notification.
        assertNull(shown());
        Intent opened = startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("game://shop", opened.getDataString());
        // Entries of qgPayload are expected as string extras of the opened intent.
        assertEquals("sword", opened.getStringExtra("item"));
        upload(() -> eventNames().contains("notification_clicked"));
        assertEquals(41, parameters("notification_clicked").getInt("notificationId"));
    }

    @Test
    public void tappingANotificationWithALinkWithoutSchemeOpensItAndLogs() throws Throwable {
        QG.initializeSdk(app, "app1");
        NotificationJobIntentService.enqueueIntent(app, new Intent(QgConstants.qgAction).putExtra("message",
                push(46, "basic", "Sale").put("deepLink", "shop/sale").toString()));
        runJobs();
        startedActivities();
        tap(shown().contentIntent);
        // A link without a scheme is still expected as the opened intent's data, unchanged.
        assertEquals("shop/sale", startedActivities().get(0).getDataString());
        upload(() -> eventNames().contains("notification_clicked"));
    }

    @Test
    public void tappingAButtonLogsItsActionAndOpensItsLink() throws Throwable {
        pushWithButton(new JSONObject().put("actionId", "buy").put("text", "Buy").put("deepLink", "game://buy"));
        // The pushed action is expected as the third button, after the carousel's own buttons.
        Notification.Action buy = shown().actions[2];
        assertEquals("Buy", buy.title.toString());
        startedActivities();
        tap(buy.actionIntent);

        assertNull(shown());
        assertEquals("game://buy", startedActivities().get(0).getDataString());
        upload(() -> eventNames().contains("actionClicked"));
        assertEquals("buy", parameters("actionClicked").getString("actionId"));
    }

    @Test
    public void quickReplyStoresThePhoneNumberInTheProfile() throws Throwable {
        pushWithButton(new JSONObject().put("actionId", "call").put("text", "Call me").put("sharePhoneNumber", true)
                .put("qgPayload", new JSONObject().put("title", "Number?").put("message", "We call back").put("qgNumDigits", 10)));
        startedActivities();
        tap(shown().actions[2].actionIntent);
        Intent reply = startedActivities().get(0);
        // A sharePhoneNumber button opens QuickReplyActivity instead of a deep link.
        assertEquals(QuickReplyActivity.class.getName(), reply.getComponent().getClassName());

        QuickReplyActivity activity = Robolectric.buildActivity(QuickReplyActivity.class, reply).setup().get();
        View send = activity.findViewById(R.id.send_btn_black);
        EditText text = activity.findViewById(R.id.edit_text);
        // Five digits are fewer than the qgNumDigits of 10 in the payload, so the send button must
        // stay invisible; ten digits make it visible.
        text.setText("98765");
        assertEquals(View.INVISIBLE, send.getVisibility());
        text.setText("9876543210");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // Sending closes the activity, and the profile is then expected to hold the number as a
        // long, not a string.
        assertTrue(activity.isFinishing());
        upload(() -> server.profile().has("qgPhoneNumber"));
        assertEquals(9876543210L, server.profile().getLong("qgPhoneNumber"));
    }

    @Test
    public void emailCaptureStoresTheAccountEmailsInTheProfile() throws Throwable {
        pushWithButton(new JSONObject().put("actionId", "mail").put("text", "Mail me").put("shareEmail", true));
        startedActivities();
        tap(shown().actions[2].actionIntent);
        Intent capture = startedActivities().get(0);
        assertEquals(QGEmailActivity.class.getName(), capture.getComponent().getClassName());

        // The permission and accounts are set up before the activity is built, so they are in
        // place when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@mail.example", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("Player One", "com.other"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("second@mail.example", "com.other"));
        Robolectric.buildActivity(QGEmailActivity.class, capture).setup();
        upload(() -> server.profile().has("qgEmail1"));
        // Both address-shaped account names are expected, the Google account's as qgEmail and the
        // other as qgEmail1; the account whose name is not an address must be skipped.
        assertEquals("player@mail.example", server.profile().getString("qgEmail"));
        assertEquals("second@mail.example", server.profile().getString("qgEmail1"));
    }

    @Test
    public void copyCodeButtonCopiesTheCodeEveryTime() throws Throwable {
        pushWithButton(new JSONObject().put("actionId", "copy").put("text", "Copy code").put("copyCode", true)
                .put("deepLink", "game://offers").put("qgPayload", new JSONObject().put("qgTextToCopy", "SAVE20").put("qgToast", "Copied")));
        // The same PendingIntent is sent twice to check that copying works on every tap, not only
        // the first.
        PendingIntent copy = shown().actions[2].actionIntent;
        tap(copy);
        tap(copy);

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("SAVE20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // A copy-code button leaves the notification showing, and each tap logs its own
        // actionClicked event, hence the count of 2.
        assertNotNull(shown());
        upload(() -> Collections.frequency(eventNames(), "actionClicked") == 2);
    }
}
