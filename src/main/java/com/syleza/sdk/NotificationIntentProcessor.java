/*
 * Receives broadcasts and turns each one into work queued on NotificationJobIntentService, so the
 * receiver does no processing of its own. A user-present broadcast is forwarded with action "aup"
 * and no extras. Any other broadcast first resets the shared carousel flag. It then goes as "pig"
 * when its extras carry a "type" key; otherwise it is forwarded only if its action is one of four
 * tracked notification actions. Deleted notifications carry on just the notification id, while
 * clicked or browsed ones are forwarded with all their extras, marked with "pn" when a deep link
 * is present.
 */
package com.syleza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NotificationIntentProcessor extends BroadcastReceiver{
    /**
     * Forwards the intent's own action and extras unchanged; getExtras returns null when there are
     * none, and startJobService then adds nothing.
     */
    private void handleIntent(Context context, Intent intent) {
        // Deal with the intent generally
        startJobService(context, intent.getAction(), intent.getExtras());
    }

    /**
     * Builds an explicit intent for the job intent service and copies across only a non-null
     * action and bundle, so a null from the caller leaves that part unset.
     */
    private void startJobService(Context context, String action, Bundle bundle){
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        if(action != null) {intent.setAction(action);}
        if(bundle != null) {intent.putExtras(bundle);}

        NotificationJobIntentService.enqueueIntent(context, intent);
    }

    /**
     * Only these four actions are forwarded by onReceive; any other action falls through without
     * queuing work.
     */
    private boolean isTrackedAction(String action){
        Utility.logFormatted(LogLevel.DEBUG, "NotificationIntentProcessor", "Action - %s ", action);
        return Utility.oneOf(action, new String[]{"notification_browsed",
                "notification_clicked",
                "notification_deleted",
                "actionClicked"});
    }

    @Override
    public void onReceive(Context context, Intent intent){
        if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
            Utility.log(LogLevel.DEBUG, "NotificationIntentProcessor", "inside user is present");
            startJobService(context, "aup", null);
        }

        else {
            // Every broadcast other than user-present clears the shared carousel flag before its
            // extras or action are examined.
            NotificationJobIntentService.isCarouselRunning = false;
            try {

                Bundle extras = intent.getExtras();
                // A "type" key in the extras takes priority over the action check: the whole
                // bundle is forwarded as "pig" whatever the action is.
                if(extras != null && extras.containsKey("type")){
                    startJobService(context, "pig", extras);
                }else{
                    String action = intent.getAction();
                    // check if the action is a tracked one
                    if (isTrackedAction(action)) {
                        if ("notification_deleted".equals(action)) {
                            // Deal with this intent separately.
                            Bundle bundle = new Bundle();
                            // Only the notification id is carried over, defaulting to 0 when the
                            // intent lacks it; all other extras are dropped.
                            bundle.putInt(QgConstants.notificationIdKey, intent.getIntExtra(QgConstants.notificationIdKey, 0));
                            startJobService(context, "notification_deleted", bundle);
                        } else {
                            // browsed, clicked or action-clicked notification
                            Utility.log(LogLevel.DEBUG, "NotificationIntentProcessor",
                                    "deepLink::: " + intent.getStringExtra(QgConstants.deepLinkKey));
                            if(intent.hasExtra(QgConstants.deepLinkKey)) {
                                Uri uri = Uri.parse(intent.getStringExtra(QgConstants.deepLinkKey));
                                Utility.log(LogLevel.DEBUG, "NotificationIntentProcessor", uri.getScheme() + " ::scheme " + "notify".equals(uri.getScheme()));
                                // The "pn" flag is added before the scheme test, so it travels in
                                // the extras whether or not the link scheme is "notify".
                                intent.putExtra("pn", true);
                                // A "notify" scheme is forwarded directly and returns; any other
                                // scheme, or no deep link at all, reaches handleIntent, which
                                // forwards the same action and extras.
                                if("notify".equals(uri.getScheme())){
                                    startJobService(context, intent.getAction(), intent.getExtras());
                                    return;
                                }
                            }
                            handleIntent(context,intent);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is only logged, so that broadcast queues no work.
                Utility.logFormatted(LogLevel.DEBUG, "NotificationIntentProcessor", "Exception - %s", e);
            }
        }
    }
}
