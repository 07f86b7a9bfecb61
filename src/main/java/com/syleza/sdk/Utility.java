/*
 * Static helpers shared by the SDK: dp/px conversion, typed reads and writes to one per-app
 * SharedPreferences file, level-gated logging, an HTTP GET with randomized backoff on server
 * errors, GZIP and Base64 handling, SHA-1 hex hashing, lazily built thread pools, and a JSON
 * snapshot of device and app details. Log gating depends on the static enabledLogLevels set, which
 * isLoggable fills on first use. Preference helpers all go through getPrefs, so every key lives in
 * the same file. The executors are created on first request and reused after that, and
 * registerFcmToken and getUserDetails hand their results to QG and to preferences.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all state below is shared by every caller in the process.
 */
public class Utility {

    /**
     * printLog adds the "QG." prefix to this tag, so these messages appear under QG.Utility.
     */
    private static String logTag = "Utility";
    /**
     * An empty set means logging is not set up yet; isLoggable then adds DEVELOPER_ERRORS and
     * SETTINGS. DEBUG messages are dropped unless DEBUG is added to this set.
     */
    static Set<LogLevel> enabledLogLevels = new HashSet<>();
    static ScheduledFuture scheduledFuture;
    private static Executor executor;
    private static ScheduledThreadPoolExecutor scheduledExecutor;

    /**
     * The capacity of 10 shapes how getExecutor's pool grows: with 5 core threads busy, the next
     * 10 tasks wait here. The 16th starts a sixth thread, and growth continues up to 128 threads.
     * Past that, the executor's default policy rejects new tasks.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);

    /**
     * Numbers threads from 1 across the whole pool, giving names like "SyleZaSDK #1" and
     * "SyleZaSDK #2".
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger counter = new AtomicInteger(0);

        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "SyleZaSDK #" + counter.incrementAndGet());
        }
    };

    /**
     * Scales by the logical density, as Android's dp units do. At density 2, 10 dp gives 20 px.
     */
    static int dpToPx(Context aContext, int dp) {
        float ratio = aContext.getResources().getDisplayMetrics().density;
        float px = dp * ratio;
        return Math.round(px);
    }

    /**
     * Inverse of dpToPx with the same density ratio; rounding makes round trips inexact, e.g. 3 px at
     * ratio 2 gives 2 dp, which maps back to 4 px.
     */
    static int pxToDp(Context aContext, int px) {
        float ratio = aContext.getResources().getDisplayMetrics().density;
        float dp = px / ratio;
        return Math.round(dp);
    }

    /**
     * The value -1 marks a missing id. generateUserId never returns a negative number, so a stored
     * id cannot be mistaken for the marker. After the first call, later calls read back the same
     * saved id.
     */
    static long getOrCreateUserId(Context context) {
        long userId = getLongPref(context, "QG_USER_ID", -1);
        if (userId == -1) {
            userId = generateUserId();
            putLongPref("QG_USER_ID", userId, context);
            log(LogLevel.DEBUG, logTag, "User id is Generated");
        } else {
            log(LogLevel.DEBUG, logTag, "User id already Exists");
        }
        logFormatted(LogLevel.DEBUG, logTag, "userId %s", userId);
        return userId;
    }

    /**
     * Math.random is in [0, 1), so the result lies between 0 and Long.MAX_VALUE.
     */
    private static long generateUserId() {
        return Math.round(Math.random() * Long.MAX_VALUE);
    }

    /**
     * Truncates toward zero, so 1500 ms gives 1.
     */
    static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    static long getLongPref(Context aContext, String key, long defaultValue) {
        return getPrefs(aContext).getLong(key, defaultValue);
    }

    /**
     * Getting the token blocks on the network, so it runs in an AsyncTask's background method. An
     * IOException is only logged, and the three profile values are then not sent.
     */
    static void registerFcmToken(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                    // Blocks until Firebase returns a token for the sender id, or throws
                    // IOException.
                    final String fcmId = instanceId.getToken(QG.senderId, "FCM");
                    log(LogLevel.SETTINGS, QgConstants.settingsTag, "fcmId: " + fcmId);

                    QG.getInstance(context).logProfile(QgConstants.gcmIdKey, fcmId);
                    QG.getInstance(context).logProfile("sdkVersion", "4.3.1");
                    QG.getInstance(context).logProfile("qgFcm", true);

                    // The flag is set whenever a token was obtained; QG.onStart registers the
                    // token on every activity start while it is still false.
                    if(fcmId != null)
                        InAppManager.fcmTokenRegistered = true;

                    log(LogLevel.DEBUG, logTag, "logged fcmId to QG Server");
                } catch (IOException e) {
                    log(LogLevel.DEBUG, logTag, "Exception: " + e);
                }
                return null;
            }
        }.execute();


    }

    /**
     * A null object gives an empty Bundle, and keys holding JSON null are skipped. Boolean,
     * Integer, Long, Double and String values map to their typed puts. Any other value, such as a
     * nested JSONObject or JSONArray, throws the unchecked IllegalArgumentException rather than
     * JSONException. For example, {"a":1,"b":"x"} gives an int a and a string b, while {"c":[1]}
     * throws.
     */
    static Bundle jsonToBundle(JSONObject properties)throws JSONException {

        Bundle propertiesBundle = new Bundle();

        if(properties != null) {
            Iterator<String> keys = properties.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object val = properties.get(key);
                if (val == null || val == JSONObject.NULL) {
                    continue;
                }

                if (val instanceof Boolean) {
                    propertiesBundle.putBoolean(key, (Boolean) val);
                } else if (val instanceof Integer) {
                    propertiesBundle.putInt(key, (Integer) val);
                } else if (val instanceof Long) {
                    propertiesBundle.putLong(key, (Long) val);
                } else if (val instanceof Double) {
                    propertiesBundle.putDouble(key, (Double) val);
                } else if (val instanceof String) {
                    propertiesBundle.putString(key, (String) val);
                } else {
                    throw new IllegalArgumentException("Unsupported type: " + val.getClass());
                }
            }
        }

        return propertiesBundle;
    }

    static String getStringPref(Context aContext, String key, String defaultValue) {
        return getPrefs(aContext).getString(key, defaultValue);
    }

    /**
     * apply writes to disk asynchronously, but the new value is visible at once to later reads
     * through getPrefs.
     */
    static void putBooleanPref(final String key, final Boolean val, final Context aContext) {
        SharedPreferences.Editor prefsEditor = getPrefs(aContext).edit();
        prefsEditor.putBoolean(key, val);
        prefsEditor.apply();
    }

    /**
     * The file name joins a fixed prefix with the app's package name, so for package a.b it is
     * "com.syleza.sdk.settingsa.b". Every pref helper here reads and writes this one private file.
     */
    protected static SharedPreferences getPrefs(Context aContext) {
        return aContext
                .getSharedPreferences("com.syleza.sdk.settings" + aContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Counts both Java null and JSONObject.NULL as primitive.
     */
    static boolean isPrimitiveJson(Object val) {
        return (val instanceof Number || val instanceof String || val instanceof Boolean || val == null || val == JSONObject.NULL);
    }

    /**
     * Returns null instead of throwing if building the object fails. A null context leaves out
     * networkType entirely, while a context with no network gives "none". A null exception message
     * leaves out msg, because JSONObject.put removes a key when the value is null.
     */
    static JSONObject buildErrorJson(Context aContext, Exception e) {
        JSONObject ret = null;
        try {
            ret = new JSONObject();
            ret.put("msg", e.getMessage());
            if (aContext != null) {
                String networkType = ContextUtils.getNetworkType(aContext);
                if (networkType == null) {
                    ret.put("networkType", "none");
                } else {
                    ret.put("networkType", networkType);
                }
            }

        } catch (Exception e1) {
            ret = null;
        }
        return ret;
    }

    /**
     * An array qualifies only if every element is primitive, so an empty array qualifies. For
     * example, [1,"a",null] gives true, and [1,[2]] gives false at the nested array. An element
     * that cannot be read also gives false.
     */
    static boolean isPrimitiveOrPrimitiveArray(Object value) {
        boolean ret = false;
        if (isPrimitiveJson(value)) {
            ret = true;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                try {
                    if (!isPrimitiveJson(array.get(i))) {
                        return ret;
                    }
                } catch (JSONException e) {
                    log(LogLevel.DEBUG, logTag, "Exception: " + e);
                    return ret;
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Puts the app id between the base and "/data/", so with the default base and app id 42 the
     * URL ends in /qga/42/data/.
     */
    protected static String getBaseUrl() {
        // the system property syleza.ingestUrl points the uploads elsewhere (a stand-in server)
        return System.getProperty("syleza.ingestUrl", "https://api.analytics.example/qga/") + QG.appId + "/data/";
    }

    /**
     * The level decides whether anything is printed, and priority sets the Android log priority.
     * For DEVELOPER_ERRORS, a new Exception's stack trace also goes to standard error, showing the
     * call path that led to the log call.
     */
    protected static void printLog(LogLevel level, int priority, String tag, String msg) {
        if (isLoggable(level)) {
            if (!tag.startsWith("QG.")) {
                tag = "QG." + tag;
            }

            Log.println(priority, tag, msg);

            if(level == LogLevel.DEVELOPER_ERRORS) {
                Exception e = new Exception();
                e.printStackTrace();

            }
        }
    }

    public static void log(LogLevel level, String tag, String msg) {
        printLog(level, Log.DEBUG, tag, msg);
    }

    /**
     * Checks the level before formatting, so disabled messages skip the String.format cost;
     * printLog checks the level again.
     */
    public static void logFormatted(LogLevel level, String tag, String format, Object... args) {
        if (isLoggable(level)) {
            printLog(level, Log.DEBUG, tag, String.format(format, args));
        }
    }

    /**
     * Refills the default levels whenever the set is found empty, including if it was cleared
     * later.
     */
    private static boolean isLoggable(LogLevel level) {
        if (enabledLogLevels.size() == 0) {
            initLogLevels();
        }
        return enabledLogLevels.contains(level);
    }

    /**
     * Ignores null, and a failed close is only logged at DEBUG level.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logFormatted(LogLevel.DEBUG, logTag, "IOException: %s", e);
            }
        }
    }

    static void putLongPref(String key, long val, Context aContext) {
        SharedPreferences.Editor prefsEditor = getPrefs(aContext).edit();
        prefsEditor.putLong(key, val);
        prefsEditor.apply();
    }

    public static String getStringOrEmpty(Context aContext, String key) {
        return getPrefs(aContext).getString(key, "");
    }

    public static void putStringPref(String key, String val, Context aContext) {
        SharedPreferences.Editor prefsEditor = getPrefs(aContext).edit();
        prefsEditor.putString(key, val);
        prefsEditor.apply();
    }

    /**
     * The float cast prevents integer division. For example, 1920 by 1080 gives about 1.78 rather
     * than 1. The ratio follows the current orientation.
     */
    static float getScreenAspectRatio(Context context) {

        Resources resources = context.getResources();
        return (float) resources.getDisplayMetrics().heightPixels / resources.getDisplayMetrics().widthPixels;
    }

    /**
     * Expects the name without its prefix, for example "ACCESS_FINE_LOCATION".
     * checkCallingOrSelfPermission also grants when the app itself holds the permission.
     */
    static boolean hasPermission(Context aContext, String permission) {
        return aContext.checkCallingOrSelfPermission("android.permission." + permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean getBooleanPref(Context aContext, String key, boolean defaultValue) {
        return getPrefs(aContext).getBoolean(key, defaultValue);
    }

    /**
     * Returns the body on 200. A 5xx response triggers a randomized sleep and a new attempt, and
     * after the third 5xx the result is an empty array. Any other status returns an empty array at
     * once, so callers cannot tell a failure from an empty body. IOExceptions from connecting or
     * reading propagate to the caller.
     */
    static byte[] fetchWithRetry(String path) throws IOException {

        URL url = new URL(path);

        // Each attempt has its own connection; a 5xx one is disconnected and a new one opened.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        int retryCount = 0;

        double randomizationFactor = 0.5;
        // The base delay is in seconds: 0.5, then 0.75, then 1.125, growing by 1.5 times after
        // each 5xx.
        double currentInterval = .5d;
        long randomBackoffTimeInMillis = 0L;

        Random random = new Random();

        ByteArrayOutputStream bos = null;
        while (true)
        {
            con.connect();
            int responseCode = con.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK)
            {

                InputStream inputStream = con.getInputStream();
                try {
                    bos = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int byteRead;
                    while ((byteRead = inputStream.read(b)) != -1) {
                        bos.write(b, 0, byteRead);
                    }
                    // Closing a ByteArrayOutputStream does nothing; the collected bytes are still
                    // readable.
                    bos.close();
                } finally {
                    inputStream.close();
                    con.disconnect();
                }
                break;
            }
            else if(500 <= responseCode && responseCode < 600)
            {
                // randomized backoff within +/- randomizationFactor of the current interval
                double minInterval = (1 - randomizationFactor) * currentInterval;
                double maxInterval = (1 + randomizationFactor) * currentInterval;
                // With an interval of 0.5 the range is 0.25 to 0.75 s; if nextDouble returns 0.2,
                // the delay is 0.25 + 0.5 × 0.2 = 0.35 s, or 350 ms.
                double rndCurrentInterval = minInterval + (maxInterval - minInterval)  * random.nextDouble();
                currentInterval *= 1.5;

                randomBackoffTimeInMillis = (long)(rndCurrentInterval * 1000);
                log(LogLevel.DEBUG, logTag, "randomBackOffTimeInMillis: " + randomBackoffTimeInMillis);

                try {
                    Thread.sleep(randomBackoffTimeInMillis);
                }catch (InterruptedException ex){
                    // The interrupt flag is restored and callers see an IOException with the cause.
                    Thread.currentThread().interrupt();
                    throw new IOException("Thread Interrupted", ex);
                }

                log(LogLevel.DEBUG, logTag, "retryCount: " + retryCount);
                retryCount++;
                con.disconnect();
                con = (HttpURLConnection) url.openConnection();
            }
            else
            {
                // any other status gives up at once with an empty body
                break;
            }

            // Reached after each 5xx response.
            if(retryCount >= 3) {
                bos = null;
                break;
            }
        }

        // An empty array rather than null, so callers never see null.
        if(bos==null)
            return new ByteArrayOutputStream().toByteArray();
        else
            return bos.toByteArray();
    }

    /**
     * getBytes uses the platform default charset. The GZIP stream must be closed before
     * toByteArray so its trailer is written; reading earlier would give incomplete data.
     */
    public static byte[] compress(String content) throws IOException {
        ByteArrayOutputStream baosMessage = new ByteArrayOutputStream(content.length());
        GZIPOutputStream gos = new GZIPOutputStream(baosMessage);
        gos.write(content.getBytes());
        Utility.closeQuietly(gos);
        byte[] compressedBytes = baosMessage.toByteArray();
        Utility.closeQuietly(baosMessage);
        return compressedBytes;
    }

    /**
     * Expects URL-safe Base64 of GZIP data of UTF-8 text. The bytes are read in 32-byte chunks and
     * decoded together, so a multibyte character split across chunks stays whole.
     */
    static String decodeGzipBase64(String gzippedBase64Text) throws IOException {
        // URL_SAFE expects '-' and '_' in place of '+' and '/'. Bad Base64 makes decode throw
        // IllegalArgumentException, and a missing GZIP header makes the GZIPInputStream
        // constructor throw IOException.
        byte[] b64Data = Base64.decode(gzippedBase64Text.getBytes(), Base64.URL_SAFE);
        ByteArrayInputStream bais = new ByteArrayInputStream(b64Data);
        GZIPInputStream gzipis = new GZIPInputStream(bais, 32);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buf = new byte[32];
        int read;
        while ((read = gzipis.read(buf)) != -1) {
            text.write(buf, 0, read);
        }
        closeQuietly(gzipis);
        closeQuietly(bais);
        return text.toString("UTF-8");
    }

    /**
     * Appends a fixed suffix before hashing. The result is 40 lowercase hex characters, or null if
     * SHA-1 is unavailable.
     */
    static String hashWithSecret(String input) {
        return sha1(input + "YOUR_HASH_SECRET");
    }

    private static String sha1(String input) {
        return hash("SHA-1", input.getBytes());
    }

    /**
     * Returns null instead of throwing when the algorithm is unavailable, and callers pass that
     * null on.
     */
    private static String hash(String algorithm, byte[] input) {
        MessageDigest digest = null;

            try {
                digest = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        return digestToHex(digest, input);
    }

    /**
     * Writes each byte as two hex digits, high nibble first. Masking with 0x0F drops the sign bits
     * that the shift carries into a negative byte. For example, 0xFF gives "ff" and 0x0A gives
     * "0a", so the leading zero is kept and a SHA-1 digest always becomes 40 characters.
     */
    private static String digestToHex(MessageDigest digest, byte[] input) {
        digest.update(input);
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder();
        for (byte element : hash) {
            builder.append(Integer.toHexString((element >> 4) & 0x0F));
            builder.append(Integer.toHexString((element) & 0x0F));
        }
        return builder.toString();
    }

    /**
     * Created on first use with one thread, so its tasks run one at a time in the order they
     * become due.
     */
    static ScheduledThreadPoolExecutor getScheduledExecutor() {
        if(scheduledExecutor==null) {
            scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        }
        return scheduledExecutor;
    }

    /**
     * Extra threads above the 5 core threads end after 1 s idle; the bounded workQueue and
     * threadFactory are shared with this single instance.
     */
    static Executor getExecutor() {
        if (executor == null) {
                executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory);
        }

        return executor;
    }

    /**
     * A null probe, or no options, gives false. For example, oneOf("b", "a", "b") returns true at
     * the second option.
     */
    public static boolean oneOf(String probe, String... options) {
        logFormatted(LogLevel.DEBUG, logTag, "oneOf - %s ", probe);
        boolean ret = false;
        if (probe != null) {
            for (String option : options) {
                if (probe.equals(option)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * The action tells NotificationJobIntentService which job to run for this intent.
     */
    static void enqueueNotificationJob(Context context){
        Intent getUserDetailsIntent = new Intent(context, NotificationJobIntentService.class);
        getUserDetailsIntent.setAction(QgConstants.getUserDetailsAction);
        NotificationJobIntentService.enqueueIntent(context, getUserDetailsIntent);
    }

    /**
     * Any exception gives false, including a NullPointerException from a null manager or one
     * thrown for an unknown provider.
     */
    static boolean isProviderEnabled(String provider, LocationManager manager) {
        boolean ret = false;
        try {
            ret = manager.isProviderEnabled(provider);
        } catch (Exception e) {
            //Do nothing
        }
        return ret;
    }

    /**
     * Each field is left out when its helper returns null. If a JSONException occurs, the fields
     * added so far are still returned, never null. As a side effect, the advertising id is saved
     * under aidKey.
     */
    static JSONObject getUserDetails(Context context){

        JSONObject result = new JSONObject();

        try {
            result.put("sdkVersion", "4.3.1");
            JSONObject advInfo = ContextUtils.getAdvertisingInfo(context);
            if (advInfo != null) {
                result.put("advInfo", advInfo);
                putStringPref(QgConstants.aidKey, advInfo.optString("aid"), context);
            }
            String deviceId = ContextUtils.getDeviceId(context);
            if (deviceId != null) {
                result.put("deviceId", deviceId);
            }
            JSONObject deviceInfo = ContextUtils.getDeviceInfo();
            if (deviceInfo != null) {
                result.put("deviceInfo", deviceInfo);
            }

            String language = ContextUtils.getLanguage();
            if (language != null) {
                result.put("lang", language);
            }

            JSONObject appInfo = ContextUtils.getAppInfo(context);
            if (appInfo != null) {
                result.put("appInfo", appInfo);
            }

            JSONObject storageInfo = ContextUtils.getStorageInfo();
            if (storageInfo != null) {
                result.put("storage", storageInfo);
            }

            String tz = ContextUtils.getTimeZone();
            if (tz != null) {
                result.put("tz", tz);
            }

            JSONObject numApps = ContextUtils.getNumApps(context);
            if (numApps != null) {
                result.put("numApps", numApps);
            }

            String networkType = ContextUtils.getNetworkType(context);
            if (networkType != null) {
                // Wi-Fi is reported as "wifi": true, with no networkType key; other types keep
                // their name.
                if ("WIFI".equals(networkType)) {
                    result.put("wifi", true);
                } else {
                    result.put("networkType", networkType);
                }
            }

            JSONObject screenSize = ContextUtils.getScreenSize(context);
            if (screenSize != null) {
                result.put("screenSize", screenSize);
            }

            // A null location leaves the key out, because JSONObject.put removes a key for null.
            if(QG.trackLocn){
                JSONObject location = ContextUtils.getLocation(context);
                result.put("locn", location);
            }

        } catch (JSONException e) {
            logFormatted(LogLevel.DEBUG, "Exception", "exception in fetching user details", e);
        }

        return result;
    }

    /**
     * Only these two levels are on by default, so DEBUG output stays silent.
     */
    private static void initLogLevels() {
        enabledLogLevels.add(LogLevel.DEVELOPER_ERRORS);
        enabledLogLevels.add(LogLevel.SETTINGS);
    }

}
