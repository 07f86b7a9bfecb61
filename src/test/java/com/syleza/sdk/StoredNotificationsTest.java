/*
 * Checks that pushes with an expiry are kept up to a set maximum, the oldest leaving first, that a
 * push without an expiry is not kept, and that an expired entry is dropped when a newer one is
 * stored.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class StoredNotificationsTest extends SdkTestBase {

    /**
     * Seconds since the epoch; expiries below are now()+3600, an hour ahead, or now()-1, already
     * past.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void pushesWithAnExpiryAreStoredUpToTheMaximumAndCanBeDeleted() throws Throwable {
        QG.initializeSdk(app, "app1");
        QG qg = QG.getInstance(app);
        // With room for 2, storing 53 pushes out 51, leaving 52 then 53.
        qg.setMaxNumStoredNotifications(2);
        for (int id = 51; id <= 53; id++) {
            deliver(push(id, "basic", "Stored " + id).put("expiry", now() + 3600));
        }
        // It has no expiry, so the count of 2 below shows it was not stored.
        deliver(push(54, "basic", "Not kept"));

        JSONArray stored = qg.getStoredNotifications();
        assertEquals(2, stored.length());
        assertEquals(52, stored.getJSONObject(0).getInt("notificationId"));
        assertEquals(53, stored.getJSONObject(1).getInt("notificationId"));
        assertTrue(stored.getJSONObject(1).has("qgTimestamp"));

        qg.deleteStoredNotifications();
        assertEquals(0, qg.getStoredNotifications().length());
    }

    @Test
    public void expiredNotificationsAreDroppedWhenTheNextIsStored() throws Throwable {
        QG.initializeSdk(app, "app1");
        deliver(push(55, "basic", "Old").put("expiry", now() - 1));
        deliver(push(56, "basic", "New").put("expiry", now() + 3600));
        JSONArray stored = QG.getInstance(app).getStoredNotifications();
        assertEquals(1, stored.length());
        assertEquals(56, stored.getJSONObject(0).getInt("notificationId"));
    }
}
