package com.fenranix.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id the platform server receives as advertising_id. With no ad service on the device, it is
 * an id made once and kept in the app's storage.
 */
public class AdvertisingIdProvider {
    private final SharedPreferences prefs;

    private AdvertisingIdProvider(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("fenranix_advertising", Context.MODE_PRIVATE);
    }

    public static AdvertisingIdProvider getInstance(Context context) {
        return new AdvertisingIdProvider(context);
    }

    /**
     * The id is made on the first call and returned unchanged after that. commit writes it before
     * returning, so a process that dies right after this call still keeps the same id.
     */
    public String getAdvertisingId() {
        String id = prefs.getString("advertising_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("advertising_id", id).commit();
        }
        return id;
    }
}
