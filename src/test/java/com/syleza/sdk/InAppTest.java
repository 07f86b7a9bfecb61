/*
 * Checks in-app campaigns from fetch to display. start serves the given campaigns through the test
 * server with a served icon, runs initializeSdk, puts an activity on screen and runs pending jobs.
 * Logging an event then adds an InAppContainer among the activity's content children when a
 * campaign's whenCond matches. The tests cover the click and close paths with their uploaded
 * events, a campaign shown at launch with no event logged, and the condition, start-time and
 * show-once rules, read back from the stored campaign state.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InAppTest extends SdkTestBase {

    /** Initialises the SDK with these campaigns fetched and an activity on screen. */
    Activity start(JSONObject... campaigns) throws Throwable {
        server.putFile("icon.png", png());
        JSONArray list = new JSONArray();
        for (JSONObject campaign : campaigns) {
            // Each campaign's icon becomes the served file's URL, replacing the null the tests
            // pass; put also changes the caller's object.
            list.put(new JSONObject().put("inApp", campaign.put("icon", server.fileUrl("icon.png"))));
        }
        server.answer("inapp", new JSONObject().put("versionNo", 1).put("campaigns", list));
        QG.initializeSdk(app, "app1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        runJobs();
        return activity;
    }

    /**
     * Looks only at direct children of the content view and returns null when no overlay is among
     * them.
     */
    static InAppContainer overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof InAppContainer) {
                return (InAppContainer) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; null if
     * there is none.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void log(String name, JSONObject parameters) {
        QG.getInstance(app).logEvent(name, parameters);
        // Idles so that a campaign the event triggers is on screen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void campaignShowsWhenItsEventIsLoggedAndLogsClickAndClose() throws Throwable {
        Activity activity = start(FetchTest.campaign(21, "level_up", null));
        assertNull(overlay(activity));
        log("level_up", null);
        InAppContainer overlay = overlay(activity);
        assertNotNull(overlay);

        findText(overlay, "Try the new level").performClick();
        // Clicking the campaign text starts an activity on the deepLink set in campaign.
        assertEquals("game://level", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // The overlay's last child is used as the close target: dragging the overlay to its
        // position and settling hides the overlay.
        View close = overlay.getChildAt(overlay.getChildCount() - 1);
        overlay.moveTo(close.getX(), close.getY());
        overlay.settleAfterDrag();
        assertEquals(View.GONE, overlay.getVisibility());

        // Waits until the closed event has been uploaded, then checks the click event is among the
        // uploaded events too.
        upload(() -> eventNames().contains("qg_inapp_closed"));
        assertTrue(eventNames().contains("qg_inapp_clicked"));
        assertEquals(21, parameters("qg_inapp_closed").getInt("notificationId"));
    }

    @Test
    public void appLaunchedCampaignShowsOnceFetched() throws Throwable {
        Activity activity = start(FetchTest.campaign(22, "app_launched", null));
        // No event is logged; idling alone is enough for the app_launched campaign to show.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(overlay(activity));
    }

    @Test
    public void campaignConditionsDecideWhichEventsShowIt() throws Throwable {
        // Both conditions must hold: amount above 100 and an item containing Sword.
        JSONObject when = new JSONObject().put("eventName", "purchase").put("operator", "and").put("conditions", new JSONArray()
                .put(new JSONObject().put("param", "amount").put("op", ">").put("value", 100))
                .put(new JSONObject().put("param", "item").put("op", "contains").put("value", "Sword")));
        // Campaign 24 matches the same event but starts 600 s from now.
        JSONObject later = FetchTest.campaign(24, "purchase", null).put("startTime", System.currentTimeMillis() / 1000 + 600);
        Activity activity = start(FetchTest.campaign(23, "purchase", null).put("whenCond", when), later);

        // None of these three events shows campaign 23: the first fails the amount test, the
        // second the item test, and the third, with amount 150.5, does not show it either.
        log("purchase", new JSONObject().put("amount", 50).put("item", "gold sword"));
        log("purchase", new JSONObject().put("amount", 150).put("item", "shield"));
        log("purchase", new JSONObject().put("amount", 150.5).put("item", "gold sword"));
        assertNull(overlay(activity));
        // Amount 150 with Gold SWORD shows it, so the contains test ignores case.
        log("purchase", new JSONObject().put("amount", 150).put("item", "Gold SWORD"));
        assertNotNull(overlay(activity));
        JSONObject stored = new JSONObject(Utility.getStringOrEmpty(app, QgConstants.campaignIdentifierKey));
        assertTrue(stored.getJSONObject("23").getBoolean("shown"));
        // The stored state for campaign 23 records it as shown, with numTimesShown 1.
        assertEquals(1, stored.getJSONObject("23").getInt("numTimesShown"));
        // shown once by default, and one not started yet never shows
        ((ViewGroup) overlay(activity).getParent()).removeView(overlay(activity));
        log("purchase", new JSONObject().put("amount", 150).put("item", "Gold SWORD"));
        // The same matching event now shows nothing, since a campaign shows once by default.
        assertNull(overlay(activity));
        stored = new JSONObject(Utility.getStringOrEmpty(app, QgConstants.campaignIdentifierKey));
        // Campaign 24 has not started yet, so it was never shown.
        assertFalse(stored.getJSONObject("24").getBoolean("shown"));
    }
}
