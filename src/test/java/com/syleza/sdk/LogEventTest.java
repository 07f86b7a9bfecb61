/*
 * Tests event logging end to end. Logged events must reach the ingest server with their name,
 * parameters, value and currency, and a batch already sent must not be sent again. The second test
 * feeds invalid names and parameters and checks which events pass the SDK's checks.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LogEventTest extends SdkTestBase {

    @Test
    public void loggedEventsReachTheIngestServerInBatches() throws Throwable {
        QG.initializeSdk(app, "app1");
        runJobs();
        QG qg = QG.getInstance(app);
        qg.logEvent("level_up", new JSONObject().put("level", 3).put("mode", "hard"), 2.5, "USD");
        upload(() -> eventNames().contains("level_up"));

        // Events are found by position, and eventNames keeps them in the order the server received
        // them.
        JSONObject event = server.events().get(eventNames().indexOf("level_up"));
        assertEquals("level_up", event.getString("eventName"));
        assertEquals(3, event.getJSONObject("parameters").getInt("level"));
        assertEquals("hard", event.getJSONObject("parameters").getString("mode"));
        assertEquals(2.5, event.getDouble("vts"), 0);
        assertEquals("USD", event.getString("vtsCurr"));
        // The caller never passes qgts, so its presence shows the SDK adds this field itself.
        assertTrue(event.has("qgts"));

        // a sent batch is dropped: later batches carry only the new event
        qg.logEvent("purchase");
        upload(() -> eventNames().contains("purchase"));
        assertEquals(Arrays.asList("level_up", "purchase"), eventNames());
    }

    @Test
    public void eventNamesAndParametersAreChecked() throws Throwable {
        QG.initializeSdk(app, "app1");
        runJobs();
        QG qg = QG.getInstance(app);
        StringBuilder longName = new StringBuilder();
        // Builds a 65-character name; substring(1) below gives 64 characters, the longest name the
        // test expects to be accepted.
        for (int i = 0; i < 65; i++) {
            longName.append('a');
        }
        // Of these six calls only the 64-character name and "array" are expected to arrive: the
        // dotted name, the 65-character name, the null name and the nested-object parameter must
        // all be dropped.
        qg.logEvent("has.dot");
        qg.logEvent(longName.substring(1) + "");
        qg.logEvent(longName.toString());
        qg.logEvent(null, new JSONObject());
        qg.logEvent("nested", new JSONObject().put("obj", new JSONObject().put("a", 1)));
        qg.logEvent("array", new JSONObject().put("list", new JSONArray().put(1).put("two")), 1.0, "EURO");
        upload(() -> eventNames().contains("array"));

        List<String> names = eventNames();
        assertEquals(2, names.size());
        assertEquals(64, names.get(0).length());
        assertEquals("array", names.get(1));
        assertFalse(names.contains("nested"));
        // The "array" event is kept but arrives without vtsCurr, so the currency "EURO" is left
        // out rather than the whole event being rejected.
        assertFalse(server.events().get(1).has("vtsCurr"));
    }
}
