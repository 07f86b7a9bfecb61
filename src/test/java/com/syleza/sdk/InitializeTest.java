/*
 * Tests SDK start-up. Initialization must queue its two jobs, store a non-negative user id, fetch
 * user data with the app and user ids, and upload a first batch describing the device and app. A
 * simulated restart must reuse the stored id. The second test checks that the first activity
 * yields an app_launched event and that the FCM token reaches the server profile, both at start
 * and after a token refresh.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InitializeTest extends SdkTestBase {

    @Test
    public void initializeSdkCreatesAndKeepsTheUserIdSendsDetailsAndFetches() throws Throwable {
        QG.initializeSdk(app, "app1");
        // The job runner shadow holds queued work until runJobs, so right after initializeSdk
        // exactly these two job names are pending, in this order.
        assertEquals(Arrays.asList("fdfqs", "get_user_details"), com.syleza.stub.JobWorkRunner.pending());
        runJobs();

        // The -1 default is returned only when the preference is missing, so the check below fails
        // if initialization stored no id.
        long userId = Utility.getLongPref(app, "QG_USER_ID", -1);
        assertTrue(userId >= 0);
        assertEquals(1, server.fetches().size());
        assertEquals("app1", server.fetches().get(0).get("appId"));
        assertEquals(String.valueOf(userId), server.fetches().get(0).get("userId"));

        upload(() -> !server.batches().isEmpty());
        JSONObject batch = server.batches().get(0);
        assertEquals(userId, batch.getLong("userId"));
        assertEquals("android", batch.getString("device"));
        JSONObject details = batch.getJSONObject("user_details");
        assertEquals("4.3.1", details.getString("sdkVersion"));
        assertTrue(details.has("deviceInfo") && details.has("appInfo") && details.has("screenSize"));

        // a new process keeps the user id
        resetProcess();
        QG.initializeSdk(app, "app1");
        runJobs();
        // Index 1 is the fetch made by the restarted SDK; matching the first id shows the id was
        // read back from preferences and not created again.
        assertEquals(String.valueOf(userId), server.fetches().get(1).get("userId"));
    }

    @Test
    public void firstActivityLogsAppLaunchAndTheFcmTokenReachesTheProfile() throws Throwable {
        QG.initializeSdk(app, "app1");
        runJobs();
        Robolectric.buildActivity(Activity.class).setup();
        // upload keeps flushing until both hold, since the launch event and the token may arrive
        // in different batches.
        upload(() -> eventNames().contains("app_launched") && server.profile().has("gcmId"));
        String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
        assertEquals(token, server.profile().getString("gcmId"));

        // a token refresh registers the token again
        int sent = tokenUploads();
        // The refresh is simulated by starting the instance-id listener service with the Firebase
        // instance-id event action.
        Robolectric.buildService(QGFcmInstanceIdListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        upload(() -> tokenUploads() > sent);
        assertTrue(server.profile().getBoolean("qgFcm"));
    }

    /**
     * Counts the uploaded batches whose profiles object carries a gcmId, so the refresh test can
     * compare the count before and after the listener runs.
     */
    int tokenUploads() {
        int count = 0;
        for (JSONObject batch : server.batches()) {
            JSONObject profile = batch.optJSONObject("profiles");
            count += profile != null && profile.has("gcmId") ? 1 : 0;
        }
        return count;
    }
}
