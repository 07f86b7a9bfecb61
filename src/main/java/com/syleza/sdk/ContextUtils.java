/*
 * Reads device, network, location, account, app, storage and screen details from a Context into
 * strings and JSONObjects. Each getter is static and stands alone; the only shared value is the
 * log tag. Permission, service and JSON failures are mostly caught and turned into null, an empty
 * array or a missing key. getLocationDetails instead lets JSONException through to its caller.
 */
package com.syleza.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, app and network details read from the Context; each getter gives null when the detail
 * is not available.
 */
class ContextUtils {

    /**
     * Tag for the debug messages logged when reading the location or the accounts fails.
     */
    private static final String logTag = "ContextUtils";

    /**
     * The active network, or null when the device is offline.
     */
    static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected, for example one still connecting, also
        // counts as offline.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * "WIFI" on Wi-Fi, "2G", "3G" or "4G" on a mobile network, "UNKNOWN" for any other network
     * and null when offline.
     */
    static String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            return null;
        }
        // Wi-Fi is checked before mobile; any other transport, such as Ethernet, falls through to
        // UNKNOWN.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "UNKNOWN";
        }
        // Mobile subtypes map to a generation by radio technology; NR is reported as "4G" as well,
        // and any subtype not listed here, NETWORK_TYPE_UNKNOWN included, gives UNKNOWN.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "4G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The last known location from GPS or the network, as lat, lng, acc and time in seconds;
     * null without a location permission or a fix.
     */
    static JSONObject getLocation(Context context) {
        // Either the fine or the coarse permission is enough; with neither, the providers are
        // never queried.
        if (!Utility.hasPermission(context, "ACCESS_FINE_LOCATION") && !Utility.hasPermission(context, "ACCESS_COARSE_LOCATION")) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked, and the newest fix by timestamp wins whatever its
            // accuracy, so a network fix from a minute ago beats a GPS fix from an hour ago.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("lat", best.getLatitude());
            json.put("lng", best.getLongitude());
            json.put("acc", best.getAccuracy());
            // getTime is in milliseconds, and the division truncates: 12999 ms becomes 12.
            json.put("time", best.getTime() / 1000);
            return json;
        } catch (SecurityException e) {
            // Covers a SecurityException from the location calls, for example when a permission is
            // revoked after the check above.
            Utility.logFormatted(LogLevel.DEBUG, logTag, "Exception in reading location: %s", e);
            return null;
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, logTag, "Exception in reading location: %s", e);
            return null;
        }
    }

    /**
     * Which location providers are on, with the last known location when there is one.
     */
    static JSONObject getLocationDetails(Context context) throws JSONException {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        JSONObject details = new JSONObject();
        details.put("gps", Utility.isProviderEnabled(LocationManager.GPS_PROVIDER, manager));
        details.put("network", Utility.isProviderEnabled(LocationManager.NETWORK_PROVIDER, manager));
        // getLocation can return null, and JSONObject.put with a null value removes the key, so
        // "location" is left out rather than set to null when there is no fix.
        details.put("location", getLocation(context));
        return details;
    }

    /**
     * The distinct e-mail addresses among the device's accounts, in account order.
     */
    static String[] getAccountEmails(Context context) {
        // LinkedHashSet drops a name that appears twice, such as an address shared by two account
        // types, and keeps the order in which names were first seen.
        Set<String> emails = new LinkedHashSet<>();
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                // Only account names matching Patterns.EMAIL_ADDRESS are kept; any other account
                // name is skipped.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            // The addresses collected before a SecurityException are kept, so the result can be
            // empty but is never null.
            Utility.logFormatted(LogLevel.DEBUG, logTag, "Exception in reading accounts: %s", e);
        }
        return emails.toArray(new String[0]);
    }

    /**
     * The advertising id the platform keeps in secure settings ("aid", with "lat" for limited ad
     * tracking); null where the platform keeps none.
     */
    static JSONObject getAdvertisingInfo(Context context) {
        // An unset or empty setting gives null rather than an object without an id.
        String aid = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        if (aid == null || aid.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(QgConstants.aidKey, aid);
            // limit_ad_tracking defaults to 0 when unset, so lat is false unless the setting holds
            // a nonzero value.
            json.put("lat", Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    static String getDeviceId(Context context) {
        // Can be null, since Settings.Secure.getString returns null for an unset key.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static JSONObject getDeviceInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("make", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    static String getLanguage() {
        // The language code alone, such as "en", without a country.
        return Locale.getDefault().getLanguage();
    }

    static JSONObject getAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject json = new JSONObject();
            json.put("packageName", info.packageName);
            json.put("versionName", info.versionName);
            json.put("versionCode", info.versionCode);
            return json;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Total and free bytes of the data partition.
     */
    static JSONObject getStorageInfo() {
        try {
            // The broad catch covers StatFs failing on the path as well as JSON errors; any
            // failure gives null.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            JSONObject json = new JSONObject();
            json.put("total", stat.getTotalBytes());
            // getAvailableBytes counts the bytes free to apps, which can be fewer than all the
            // free blocks on the partition.
            json.put("free", stat.getAvailableBytes());
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    static String getTimeZone() {
        // A zone id such as "America/New_York" rather than an offset, taken from the default zone
        // at call time.
        return TimeZone.getDefault().getID();
    }

    /**
     * Installed apps, all and the user-installed ones.
     */
    static JSONObject getNumApps(Context context) {
        try {
            // Under Android's package visibility rules the list holds only the packages visible to
            // this app, so total can be lower than what is installed.
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
            int user = 0;
            for (ApplicationInfo app : apps) {
                // User apps are the ones without FLAG_SYSTEM, so an updated system app still
                // counts only in total.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    user++;
                }
            }
            JSONObject json = new JSONObject();
            json.put("total", apps.size());
            json.put("user", user);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject getScreenSize(Context context) {
        // Width and height are pixels from the current display metrics, so they swap with
        // orientation; density is densityDpi, for example 480.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            JSONObject json = new JSONObject();
            json.put("width", metrics.widthPixels);
            json.put("height", metrics.heightPixels);
            json.put("density", metrics.densityDpi);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
