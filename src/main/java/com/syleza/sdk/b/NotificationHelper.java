/*
 * Registers the app's notification channels and decides whether an incoming intent belongs to the
 * SDK. Channel setup adds three fixed channels, each only if its ID is not yet registered, so
 * repeated calls create nothing new. An intent counts as the SDK's only if its action is known.
 * For the SDK's own action, the intent must also carry a JSON message whose source matches that
 * action.
 */
package com.syleza.sdk.b;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.syleza.sdk.LogLevel;
import com.syleza.sdk.SdkConstants;
import com.syleza.sdk.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

    public static void createChannels(Context context) {
        // Notification channels exist only from Android O onward, so older devices and a null
        // context return without doing anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = manager.getNotificationChannels();
        // The existing channel IDs are collected once, so each channel below is created only when
        // it is missing.
        List<String> currentChannelIds = new ArrayList<>();
        for(NotificationChannel channel: channels) {
            currentChannelIds.add(channel.getId());
        }

        //transactional messages
        if(!currentChannelIds.contains("tm")) {
            manager.createNotificationChannel(new NotificationChannel("tm", "Transactional Messsages", NotificationManager.IMPORTANCE_DEFAULT));
        }

        //personalized offers
        if(!currentChannelIds.contains("po")) {
            manager.createNotificationChannel(new NotificationChannel("po", "Your Personalized Offers", NotificationManager.IMPORTANCE_DEFAULT));
        }

        //offers and updates
        if(!currentChannelIds.contains("oau")) {
            manager.createNotificationChannel(new NotificationChannel("oau", "Offers and Updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static boolean isSdkNotification(Intent intent) {
        // Each check is ANDed onto the previous result, so a null intent or action stops
        // evaluation before getAction is used again. For example, FETCH_ACTION passes on its
        // action alone, while SDK_ACTION also needs extras with a valid source.
        boolean isSdkNotification = intent != null && intent.getAction() != null;
        //known action
        isSdkNotification = isSdkNotification && isKnownAction(intent.getAction());
        //the sdk's own action needs a matching source in the message
        isSdkNotification = isSdkNotification &&
                (!SdkConstants.SDK_ACTION.equals(intent.getAction()) ||
                        (intent.getExtras() != null && hasValidSource(intent.getExtras())));

        return isSdkNotification;
    }

    private static boolean hasValidSource(Bundle extras) {
        boolean containsSource = false;

        // A missing message key returns false. A message that is not valid JSON is logged and also
        // returns false.
        if (!extras.containsKey("message")) {
            Utility.log(LogLevel.DEBUG, "NotificationUtil", "Message processing halted: No field with key `message` in extras");
        } else {
            String msgString = extras.getString("message");
            try {
                JSONObject msgObject = new JSONObject(msgString);
                String source = msgObject.optString("source");
                // The comparison ignores case, and a missing source fails it in the same way as a
                // different one.
                if (!source.equalsIgnoreCase(SdkConstants.SDK_ACTION)) {
                    Utility.log(LogLevel.DEBUG, "NotificationUtil", "Message processing halted: expected key `source` is missing");
                } else {
                    containsSource = true;
                }
            } catch (JSONException e) {
                Utility.log(LogLevel.DEBUG, "NotificationUtil", "Exception: " + e);
            }
        }

        return containsSource;
    }

    private static boolean isKnownAction(String action) {
        // Lists the actions accepted as SDK actions, including SDK_ACTION itself. The extra source
        // check for SDK_ACTION is applied by the caller.
        return Utility.oneOf(action, SdkConstants.FETCH_ACTION, SdkConstants.USER_DETAILS_ACTION, SdkConstants.BUTTON_BLINK_ACTION,
                SdkConstants.SLIDE_ACTION, SdkConstants.SCREEN_ACTION, SdkConstants.GIF_RESTORE_ACTION, "pig",
                "actionClicked", "notification_browsed", "notification_clicked", "notification_deleted", "aup",
                SdkConstants.SDK_ACTION);
    }
}
