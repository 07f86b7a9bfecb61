package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class InitializeTest extends SdkTestBase {

    @Test
    public void initializeSdkCreatesAndKeepsTheUserIdSendsDetailsAndFetches() throws Throwable {
        QG.initializeSdk(app, "app1");
        assertEquals(Arrays.asList("fdfqs", "get_user_details"), com.syleza.stub.JobWorkRunner.pending());
        runJobs();

        long userId = Utility.getLongPref(app, "QG_USER_ID", -1);
        assertTrue(userId >= 0);
        assertEquals(1, server.fetches().size());
        assertEquals("app1", server.fetches().get(0).get("appId"));
        assertEquals(String.valueOf(userId), server.fetches().get(0).get("userId"));

        flushAndAwait(1);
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
        assertEquals(String.valueOf(userId), server.fetches().get(1).get("userId"));
    }
}
