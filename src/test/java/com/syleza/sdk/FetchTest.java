/*
 * Checks one full fetch cycle against the test server. The first initializeSdk run fetches a
 * notification, an exit push, a fetch interval and in-app campaigns; it shows the notification and
 * stores the campaign ids. The exit push shows only once the first activity stops. A second start,
 * after resetProcess, schedules the periodic fetch job at the fetched interval and sends back the
 * stored versions instead of asking for the exit push again.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FetchTest extends SdkTestBase {

    /**
     * Builds an in-app campaign that is live now (startTime 0, endTime one hour ahead in epoch
     * seconds) and is shown on the named event; InAppTest reuses it and overrides fields with put.
     */
    static JSONObject campaign(int id, String eventName, String iconUrl) throws Exception {
        return new JSONObject().put("notificationId", id).put("messageNo", 1).put("type", 1)
                .put("startTime", 0).put("endTime", System.currentTimeMillis() / 1000 + 3600)
                .put("icon", iconUrl).put("text", "Try the new level").put("deepLink", "game://level")
                .put("whenCond", new JSONObject().put("eventName", eventName));
    }

    @Test
    public void fetchedNotificationExitPushIntervalAndCampaignsAreStoredAndActedOn() throws Throwable {
        server.putFile("icon.png", png());
        // nvn 4 here and versionNo 2 below are the values the second start must send back.
        server.answer("notification", new JSONObject().put("nvn", 4).put("message", push(11, "basic", "Sale")));
        server.answer("exit-push", push(12, "basic", "Come back"));
        server.answer("interval", 6);
        server.answer("inapp", new JSONObject().put("versionNo", 2).put("campaigns", new JSONArray()
                .put(new JSONObject().put("inApp", campaign(21, "level_up", server.fileUrl("icon.png"))))));

        QG.initializeSdk(app, "app1");
        runJobs();
        // The first fetch asks for the exit push by sending exit-push as "1".
        assertEquals("1", server.fetches().get(0).get("exit-push"));
        assertEquals("Sale", title(shown()));
        // Campaign 21 is stored under its id as a string key.
        assertTrue(new JSONObject(Utility.getStringOrEmpty(app, QgConstants.campaignIdentifierKey)).has("21"));

        // the exit push shows when the first activity stops
        notificationManager().cancelAll();
        // Notifications were cleared just before, so anything shown now comes from this activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Setting the activity up shows nothing; the exit push waits for the stop.
        assertNull(shown());
        activity.pause().stop();
        runJobs();
        assertEquals("Come back", title(shown()));

        // the next start schedules the periodic fetch every 6 h and sends the stored versions
        resetProcess();
        // A second initializeSdk after resetProcess acts as the next start.
        QG.initializeSdk(app, "app1");
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(QgConstants.fetchJobId);
        // The interval of 6 is taken as hours: 6 * 3600 * 1000 = 21,600,000 ms.
        assertEquals(6 * 3600 * 1000L, job.getIntervalMillis());
        // the scheduled job ends as done: no retry with backoff
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // onStartJob runs with null parameters; only whether it asks for a reschedule is checked.
        service.onStartJob(null);
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        runJobs();
        assertEquals("2", server.fetches().get(1).get("versionNo"));
        assertEquals("4", server.fetches().get(1).get("nvn"));
        // Unlike the first fetch, the second one leaves out exit-push.
        assertFalse(server.fetches().get(1).containsKey("exit-push"));
    }
}
