// Stand-in for AppsFlyer, an ad and attribution service: it sends nothing, and keeps the customer user id and the events it was given for a test or run to read.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    /** One tracked event: its name and values. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static AppsFlyerLib instance = new AppsFlyerLib();

    private final List<Event> events = new ArrayList<Event>();
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Forgets everything, as a fresh install. */
    public static void reset() {
        instance = new AppsFlyerLib();
    }

    /**
     * The listener is never called here, unlike AppsFlyer.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    /** Nothing is sent here. */
    public void startTracking(Context context) {
    }

    /** Nothing is sent here, so the currency is not kept. */
    public void setCurrencyCode(String currencyCode) {
    }

    /** Nothing is collected here. */
    public void setCollectIMEI(boolean collect) {
    }

    /** Nothing is collected here. */
    public void setCollectAndroidID(boolean collect) {
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Kept only, where AppsFlyer would send the event.
        events.add(new Event(eventName, new HashMap<String, Object>(eventValues)));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public String getCustomerUserId() {
        return customerUserId;
    }
}
