/*
 * Forwards incoming FCM data messages carrying a "message" entry to NotificationJobIntentService,
 * tagged with the action QgConstants.qgAction, for work off the main thread.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class QGFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final String from = message.getFrom();
        Map data = message.getData();
        // Messages are ignored if they lack a "message" entry, have no sender, or arrive while no
        // application context is available.
        if(data.containsKey("message")) {
            Bundle bundle = new Bundle();
            // Only this one value is copied into the intent, so other entries in the data map are
            // not passed on.
            bundle.putString("message", data.get("message").toString());
            Context context = getApplicationContext();
            if(from != null && context != null) {
                Intent intent = new Intent(context, NotificationJobIntentService.class);
                intent.setAction(QgConstants.qgAction);
                intent.putExtras(bundle);
                NotificationJobIntentService.enqueueIntent(context, intent);
            }
        }
    }
}
