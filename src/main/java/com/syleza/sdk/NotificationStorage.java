/*
 * Keeps received notifications and opened-notification tuples as JSON array strings in a
 * per-package SharedPreferences file. storeNotification timestamps a notification and appends it,
 * capping the array at a configurable maximum and dropping expired entries when below the cap;
 * getNotificationArray reads the array back and clearNotifications empties it.
 * storeNotificationTuple keeps the ten newest {notificationId, rno} pairs, and
 * hasNotificationTuple looks a pair up in the "notificationTupleArray" string read through
 * Utility.getStringPref.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will be responsible for storing the notifications only.
 */
public class NotificationStorage {

    /**
     * Returns null rather than an empty array when the stored string is not valid JSON; a missing
     * value reads as an empty array.
     */
    static JSONArray getNotificationArray (Context context) {
        String preferencesName = "com.syleza.sdk.settings" + context.getPackageName();
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        String notificationStorageJson = preferences.getString("notificationStringArray", "[]");
        JSONArray notificationStringArray = null;
        try {
            notificationStringArray = new JSONArray(notificationStorageJson);
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Error in loading notificationStorageJson in to array: %s", e);
        }
        return notificationStringArray;
    }

    /**
     * Builds a new array of the entries whose expiry is strictly after currentTimeInSeconds;
     * entries that are not objects or have no expiry are logged and dropped, and sourceArray is
     * not modified.
     */
    static JSONArray filterExpired(JSONArray sourceArray, Long currentTimeInSeconds) {
        JSONArray notificationStorageJsonArray = new JSONArray();
        for (int i = 0; i < sourceArray.length(); i++) {
            try {
                JSONObject notification = sourceArray.getJSONObject(i);

                if (notification.getLong("expiry") > currentTimeInSeconds) {
                    notificationStorageJsonArray.put(notification);
                }

            } catch (JSONException e) {
                Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Error in loading notificationStorageJson in to array: %s", e);
            }
        }

        return notificationStorageJsonArray;
    }

    /**
     * Appends the pair and keeps only the ten newest, oldest first. With 10 already stored, the
     * array grows to 11, sub is 1, and indices 1..10 are copied to 0..9. On a JSON error the
     * stored value stays as it was.
     */
    static void storeNotificationTuple (Context context, long notificationId, int rno) {

        //  fetch the opened notification ids array or create a new array if it is not exists.
        SharedPreferences preferences = context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // put the opened notification id in the field notificationTupleArray
        String openedNotificationsTuplesArray = preferences.getString("notificationTupleArray", "[]");
        JSONArray notificationTupleArray = null;
        JSONObject notificationIdRno;
        JSONArray subArrayOfLast10NotificationTuples;

        try {

            notificationIdRno = new JSONObject();
            notificationIdRno.put(QgConstants.notificationIdKey, notificationId);
            notificationIdRno.put("rno", rno);

            notificationTupleArray = new JSONArray(openedNotificationsTuplesArray);
            // check if number of stored tuples is less than 10
            if (notificationTupleArray.length() < 10) {
                notificationTupleArray.put(notificationIdRno);
            } else {

                subArrayOfLast10NotificationTuples = new JSONArray();
                notificationTupleArray.put(notificationIdRno);
                int sub = notificationTupleArray.length() - 10;
                for (int i = notificationTupleArray.length() - 10; i < notificationTupleArray.length(); i++) {
                    subArrayOfLast10NotificationTuples.put(i - sub, notificationTupleArray.opt(i));
                }
                notificationTupleArray = new JSONArray(subArrayOfLast10NotificationTuples.toString());
            }

        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Error in loading notification tuple string in to array: %s", e);
        }

        if (notificationTupleArray != null) {
            editor.putString("notificationTupleArray", notificationTupleArray.toString());
        }

        editor.apply();
        if (notificationTupleArray != null) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Number of stored notification tuples: %s", notificationTupleArray.length());
        }
    }

    /**
     * Adds a local-time qgTimestamp without a time zone, then appends the notification. Below the
     * stored maximum (default QgConstants.maxStoredNotifications), expired entries are filtered
     * out before the append, so an entry without expiry lasts only until the next filtering store.
     * At or above the maximum, the new entry is appended and only the newest max entries are kept,
     * without an expiry check; for example, max 5 with 5 stored gives 6 entries, sub=1, and
     * indices 1..5 are kept.
     */
    static void storeNotification (Context context, JSONObject notification) {
        if (notification != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                //Get the current timestamp
                Date date = new Date();
                String timestamp = sdf.format(date);
                notification.put("qgTimestamp", timestamp);
            } catch (JSONException e) {
                Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Exception is: %s", e);
            }
        }

        String preferencesName = "com.syleza.sdk.settings" + context.getPackageName();
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String notificationStorageJson = preferences.getString("notificationStringArray", "[]");
        long maxNumberOfSavedNotification = preferences.getLong(QgConstants.maxStoredNotificationsKey, QgConstants.maxStoredNotifications);

        JSONArray notificationStringArray = null;
        JSONArray keptNotifications;


        try {
            notificationStringArray = new JSONArray(notificationStorageJson);
            // check if number of notifications is less than the max number defined
            if (notificationStringArray.length() < maxNumberOfSavedNotification) {
                notificationStringArray = filterExpired(notificationStringArray, Utility.getCurrentTimeSeconds());
                notificationStringArray.put(notification);
            } else {
                keptNotifications = new JSONArray();
                notificationStringArray.put(notification);
                int sub = notificationStringArray.length() - (int)maxNumberOfSavedNotification;
                for (int i = notificationStringArray.length() - (int)maxNumberOfSavedNotification; i < notificationStringArray.length(); i++) {
                    keptNotifications.put(i - sub, notificationStringArray.opt(i));
                }
                notificationStringArray = new JSONArray(keptNotifications.toString());
            }
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Error in loading notificationStorageJson in to array: %s", e);
        }

        if (notificationStringArray != null) {
            editor.putString("notificationStringArray", notificationStringArray.toString());
        }

        editor.apply();


        Utility.log(LogLevel.DEBUG, "NotificationStorage", "Stored Notifications");
        if (notificationStringArray != null) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Number of stored notifications: %s", notificationStringArray.length());
            Utility.log(LogLevel.DEBUG, "NotificationStorage", "Notifications: " + notificationStringArray.toString());
        }
        Utility.log(LogLevel.DEBUG, "NotificationStorage", "Current time: %s" + Utility.getCurrentTimeSeconds());

    }

    /**
     * Only the notification array is reset; stored tuples are kept.
     */
    static void clearNotifications (Context context) {

        String preferencesName = "com.syleza.sdk.settings" + context.getPackageName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // remove all notifications from the notifications array
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("notificationStringArray", "[]");
        editor.apply();

    }

    /**
     * Returns true at the first stored tuple with the same notification id and rno; tuple ids are
     * read with getInt, so they are compared as ints widened to long. Any parse error is logged
     * and gives false.
     */
    static boolean hasNotificationTuple (Context context, long notificationId, int rno) {
        boolean hasNotification = false;
        try {
            String notificationArrayString = Utility.getStringPref(context, "notificationTupleArray", "[]");
            JSONArray notificationTupleArray = new JSONArray(notificationArrayString);
            for (int i = 0; i < notificationTupleArray.length(); i++) {
                JSONObject notificationTuple = notificationTupleArray.getJSONObject(i);
                int notificationIdFromTuple = notificationTuple.getInt(QgConstants.notificationIdKey);
                int rnoFromTuple = notificationTuple.getInt("rno");

                if (notificationId == notificationIdFromTuple && rno == rnoFromTuple) {
                    hasNotification = true;
                    break;
                }
            }

        } catch (Exception e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationStorage", "Error in loading notificationTuple in to array: %s", e);
        }
        return hasNotification;
    }

}
