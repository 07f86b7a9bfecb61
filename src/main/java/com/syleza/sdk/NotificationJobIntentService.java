/*
 * Receives SDK notification intents on a JobIntentService worker thread and routes them by action
 * in onHandleWork. Raw push messages go through processMessage and displayNotification, which pick
 * a rendering path: GIF frames, a timed animation or slider, a carousel, dynamic screens or a
 * basic notification. Click, browse and delete actions log events, open deep links or queue
 * follow-up intents back to this same service. Playback state lives in static fields (decoded GIF
 * frames, carousel renderers, the running flags and the taskRun counter), so later jobs and
 * AsyncTasks can see and stop what an earlier job started. The carousel list and the dynamic
 * message are mirrored into shared preferences and reloaded when the static copy is null, and
 * fetchInAppCampaigns pulls settings, notifications and in-app campaigns from the user-data
 * endpoint.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syleza.sdk.b.NotificationHelper;

/**
 * A {@link JobIntentService} subclass for handling asynchronous
 * tasks in a service on a separate handler thread.
 */
public class NotificationJobIntentService extends JobIntentService {
    /**
     * Decoder for the most recently prepared GIF, set by prepareGifNotification.
     * restoreNotification replays the frames without downloading again only while this,
     * frameDelays and gifNotifications are all non-null.
     */
    protected static GifDecoder gifDecoder;
    /**
     * Delay of each decoded frame, in frame order. startGifAnimation sleeps
     * frameDelays.get(frameIndex - 1) after showing gifNotifications entry frameIndex.
     */
    protected static List<Integer> frameDelays;
    /**
     * Carousel items built by buildCarouselItems, mirrored under notificationListKey;
     * getNotificationList reloads it from preferences when this is null.
     */
    private static JSONArray notificationList;
    /**
     * Last dynamic message, mirrored under dynamicMessageKey so displayNotificationAt can rebuild
     * a screen when this is null.
     */
    private static JSONObject dynamicMessage;
    /**
     * One renderer per decoded frame. For a basic message, entry 0 is frame 0 built with
     * isBasicType true and entry k (k ≥ 1) is frame k−1 built with it false, so a three-frame GIF
     * gives four entries.
     */
    private static List<NotificationRenderer> gifNotifications;
    /**
     * Set before a timer or animation task starts and cleared by resetFlags or by the latest task
     * when it ends; while set, startCarouselTimer and startAnimationTimer reject new requests.
     */
    private static volatile boolean isTaskRunning = false;
    // Each timer or animation task takes the next number; an older task stops once a newer one starts.
    private static volatile int taskRun = 0;
    /**
     * Keeps the next-button blink loop going. It is set by setupCarousel when the screen is
     * unlocked and by nextButtonBlinkAction, and cleared when the blink ends or there is nothing
     * to blink.
     */
    protected static volatile boolean isCarouselRunning = false;
    /**
     * True while the GIF frame loop runs; resetFlags clears it, which stops the loop, and
     * restoreNotification does not restart a GIF while it is set.
     */
    protected static volatile boolean isGifRunning = false;
    /**
     * The two renderers setupCarousel builds for the blink; startNextButtonBlink replaces the list
     * with an empty one when it finishes.
     */
    private static List<NotificationRenderer> carouselNotifications = new ArrayList<>();
    /**
     * Blink duration from the message's secondsToRun; zero means setupCarousel and
     * startNextButtonBlink do not blink.
     */
    protected static int carouselDurationSeconds = 0;
    /**
     * Delay between blink frames from millisecondsToRefresh; zero disables the blink just like a
     * zero duration.
     */
    protected static int carouselRefreshMillis = 0;
    /**
     * True only while setupCarousel applies the message to the first of its two renderers.
     */
    protected static boolean isFirstCarouselItem = false;
    /**
     * Set true for basic messages before prepareGifNotification, whose frame loop clears it after
     * the first frame; displayBasicNotification and displayCarouselNotification pass its current
     * value to the renderer.
     */
    protected static boolean isBasicType;
    /**
     * Wall-clock cap on the GIF frame loop. prepareGifNotification resets it to 30000 on every
     * call and lowers it to 15000 for a bgGif.
     */
    protected static long gifDurationMillis = 30000L;
    /**
     * Cleared at the start of displayNotification and set from frame 0 by prepareGifNotification.
     */
    private static Bitmap firstFrameBitmap = null;
    /**
     * Set by initContext at the start of every onHandleWork; the instance methods use it for
     * preferences, renderers and loaders.
     */
    private Context appContext;

    /**
     * Handles action "aup" by queuing two separate jobs, one to restart the carousel blink and one
     * to restore a saved GIF; each job is handled later by onHandleWork.
     */
    private void scheduleDisplayActions(Context context) {
        sendActionIntent(context, QgConstants.nextButtonBlinkAction, null);
        sendActionIntent(context, QgConstants.restoreGifAction, null);
    }

    /**
     * Clearing the running flags first makes GIF and timer loops stop at their next check, so they
     * do not post the cancelled notification again.
     */
    static void cancelNotification(Context context, int notificationId) {
        resetFlags();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }


    /**
     * Every follow-up job for this service uses job id 1000, since JobIntentService expects one id
     * per service class.
     */
    static void enqueueIntent(Context context, Intent intent) {
        enqueueWork(context, NotificationJobIntentService.class, 1000, intent);
    }

    /**
     * Swaps a message between the two GIF modes and queues it again: a "gif" message comes back as
     * "internalGif", which startAnimationTimer plays, and anything else comes back as "gif", shown
     * as one static notification. The object stored under the old type key is copied under the new
     * one.
     */
    private void processInternalGif(Context context, Bundle bundle) throws JSONException {
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "start of processInternalGif");
        String key = bundle.getString("type");
        // Stops any running animation before the swapped message is queued.
        resetFlags();
        JSONObject messageJson = new JSONObject(bundle.getString("message"));
        // With firstRun false the queued copy skips the duplicate check, storage, the receipt
        // event and applying actions again.
        messageJson.put("firstRun", false);

        Bundle extras = new Bundle();

        if ("gif".equals(key)) {
            extras.putString("type", "internalGif");
            QG.getInstance(context).logEvent("qg_gif_played");
            messageJson.put("type", "internalGif");
            // startAnimationTimer reads its settings from the object stored under the type name,
            // so the gif object is copied to the internalGif key.
            messageJson.put("internalGif", messageJson.optJSONObject(key));
        } else {
            extras.putString("type", "gif");
            QG.getInstance(context).logEvent("qg_gif_paused");
            messageJson.put("type", "gif");
            // Copies the settings back under the gif key so the static gif path finds them.
            messageJson.put("gif", messageJson.optJSONObject(key));
        }
        extras.putString("message", messageJson.toString());

        Intent extraIntent = new Intent(context, NotificationJobIntentService.class);
        extraIntent.setAction(QgConstants.qgAction);
        extraIntent.putExtras(extras);
        enqueueIntent(context, extraIntent);

        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "end of processInternalGif");
    }

    /**
     * With a uri, opens an ACTION_VIEW intent for it; with null, uses the app's own launch intent
     * instead. The payload bundle, when present, is added as extras either way.
     */
    public static void displayDeepLink(Context context, String uri, Bundle qgPayload) {
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Inside display deepLink");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (uri != null) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "%s - %s", QgConstants.deepLinkKey, uri);
            intent.setData(Uri.parse(uri));
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        }
        if (qgPayload != null)
            intent.putExtras(qgPayload);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Closing system dialogs collapses the notification shade so the opened activity is
        // visible.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        context.startActivity(intent);

        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "End of display deepLink");
    }

    private void handleBrowseChange(Uri data) {
        int pos = Integer.parseInt(data.getQueryParameter("pos"));
        Intent intent = new Intent(appContext, NotificationJobIntentService.class);
        intent.setAction(QgConstants.displayCorrespondingScreenAction);
        intent.putExtra("pos", pos);

        enqueueIntent(appContext, intent);
    }

    /**
     * Parses the message JSON, stages any drip push, stores expiring messages on first run, then
     * picks a handler by type: user-details requests send details, settings with eld turn on debug
     * logging, inApp messages are not displayed here, and every other type goes to
     * displayNotification.
     */
    private void processMessage(Bundle bundle) throws Exception {
        String messageText = bundle.getString("message");
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Message processing started");
        JSONObject message = new JSONObject(messageText);
        handleDripPush(message);

        // Only first-run messages of the listed types that carry an expiry are stored, so copies
        // queued again with firstRun false are not stored twice.
        if (!message.isNull("expiry") && Utility.oneOf(message.optString("type", ""),
                "basic", "banner", "carousel", "slider", "animation",
                "gif", "dynamic") && message.optBoolean("firstRun", true))
            NotificationStorage.storeNotification(appContext, message);

        String type = message.optString("type");
        if (type.equalsIgnoreCase(QgConstants.getUserDetailsAction)) {
            sendUserDetails(message);
        } else if (type.equalsIgnoreCase("settings") && message.optBoolean("eld", false)) {
            Utility.enabledLogLevels.add(LogLevel.DEBUG);
        } else if (!type.equalsIgnoreCase("inApp")) {
            displayNotification(message);
        }
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Message processing completed");
    }

    /**
     * Preloads the images used by a dynamic template. Each array entry lists view numbers after
     * its first character, and each view's underscore-separated spec names, in field 8, a values
     * entry. In that entry the token after "url" is the values key holding the image URL, and the
     * token after "asr" is an aspect ratio. For a values entry of "url_u1_asr_1.5" the image under
     * u1 is loaded resized to 1.5. A null array does nothing.
     */
    private void downloadScreenImages(JSONArray jsonArray, JSONObject views, JSONObject values) throws IOException, JSONException {

        if (jsonArray == null) {
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // Drops the first character and splits on "v": the entry "v3v7" becomes the view keys
            // v3 and v7.
            String[] screens = jsonArray.getString(i).substring(1).split("v");
            for (int j = 0; j < screens.length; j++) {
                String[] v = views.getString("v" + screens[j]).split("_");

                // Views whose field 5 is "t" are skipped and load no image.
                if (!"t".equalsIgnoreCase(v[5])) {
                    String[] val = values.getString(v[8]).split("_");

                    int index = Arrays.asList(val).indexOf("url");
                    int asrIndex = Arrays.asList(val).indexOf("asr");

                    if (index != -1) {
                        if (asrIndex != -1) {
                            float asr = Float.valueOf(val[asrIndex + 1]);
                            // A ratio that rounds to 0 (below 0.5) falls back to the screen's
                            // aspect ratio.
                            if (Math.round(asr) == 0)
                                ImageLoader.loadResizedImage(appContext, values.getString(val[index + 1]), Utility.getScreenAspectRatio(appContext));
                            else
                                ImageLoader.loadResizedImage(appContext, values.getString(val[index + 1]), asr);
                        } else {
                            ImageLoader.loadImage(appContext, values.getString(val[index + 1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Ranks network types by their index in the list and passes when the current type ranks at
     * least as high as the message's minimum. A current type of wifi (4) against a required 3g (2)
     * passes; 3g against 4g fails. A null on either side passes. A message without networkType
     * gives "", index −1, which any known current type meets.
     */
    private boolean isNetworkCompatible(String networkType) {
        String configuredType = ContextUtils.getNetworkType(appContext);
        String[] types = {null, "2g", "3g", "4g", "wifi", "unknown"};

        List<String> levels = Arrays.asList(types);

        return configuredType == null || networkType == null ||
                levels.indexOf(configuredType.toLowerCase()) >= levels.indexOf(networkType.toLowerCase());
    }

    /**
     * Handles clicks that carry no notify-scheme link: it logs the click, starts the email or
     * phone activity, copies a code to the clipboard, then opens the deep link unless one of the
     * early returns applies.
     */
    private void handleActionIntent(Context context, Intent intent) {

        // Keeps the notification on screen for the share-phone, persistent-email and copy actions;
        // any other click cancels it.
        if (!intent.getBooleanExtra("sharePhoneNumber", false)
                && !intent.getBooleanExtra("shareEmailPersistent", false)
                && !intent.getBooleanExtra("copyCode", false)
                && !intent.getBooleanExtra("copyPersistent", false)) {

            cancelNotification(context, NotificationRenderer.NOTIFICATION_ID);
        }

        String action = intent.getAction();
        JSONObject json = new JSONObject();
        try {
            int notificationId = intent.getIntExtra(QgConstants.notificationIdKey, 0);
            json.put(QgConstants.notificationIdKey, notificationId);
            // Records the clicked notification id with the time under lastClickNotificationKey.
            QG.getInstance(context).setNotificationAndTime(QgConstants.lastClickNotificationKey, notificationId);
            if (intent.hasExtra("actionId"))
                json.put("actionId", intent.getStringExtra("actionId"));
            if (intent.getBooleanExtra("shareEmail", false)) {
                Intent emailIntent = new Intent(context, QGEmailActivity.class);
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                context.startActivity(emailIntent);
            }

            if (intent.getBooleanExtra("sharePhoneNumber", false)) {
                Intent sharePhoneNumberIntent = new Intent(context, QuickReplyActivity.class);
                for (String key : intent.getExtras().keySet()) {
                    Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "inside nip- key: %s value: %s", key, intent.getExtras().get(key));
                }
                sharePhoneNumberIntent.putExtras(intent.getExtras());
                sharePhoneNumberIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                sharePhoneNumberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                context.startActivity(sharePhoneNumberIntent);
            }

            // A Looper is prepared on this worker thread, once (the thread is reused), before
            // touching the clipboard. The toast is posted to the main looper instead.
            if (intent.getBooleanExtra("copyCode", false) && intent.hasExtra(QgConstants.qgPayloadKey)) {
                if (Looper.myLooper() == null) Looper.prepare();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("qgTextToCopy", intent.getBundleExtra(QgConstants.qgPayloadKey).getString("qgTextToCopy"));
                clipboard.setPrimaryClip(clipData);
                // The toast is posted only when an extra named qgPayload is present; its qgToast
                // string is the toast text.
                final Bundle bundle = intent.getBundleExtra("qgPayload");
                if (bundle != null) {

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, bundle.getString("qgToast"), Toast.LENGTH_LONG).show();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }

            // The click is logged under the intent's own action name, with the notification id and
            // any actionId.
            QG.getInstance(context).logEvent(action, json);
            // Tests only that the extra exists, so a shareEmail or sharePhoneNumber extra stops
            // here even when its value is false, and no deep link is opened.
            if (intent.hasExtra("shareEmail") || intent.hasExtra("sharePhoneNumber")) return;
            boolean isPoll = intent.getBooleanExtra("poll", false);
            // A poll answer, marked by an actionId, is logged but does not open the app.
            if (intent.hasExtra("actionId") && isPoll) return;
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "JSONException - %s ", e);
        }

        // If a JSONException skipped the early returns above, this still runs and opens the link
        // or the app.
        String deepLink = intent.hasExtra(QgConstants.deepLinkKey) ? intent.getStringExtra(QgConstants.deepLinkKey) : null;
        Bundle bundle = intent.hasExtra(QgConstants.qgPayloadKey) ? intent.getBundleExtra(QgConstants.qgPayloadKey) : null;
        displayDeepLink(context, deepLink, bundle);
    }

    /**
     * Clears the saved GIF message so restoreNotification cannot bring it back, then cancels. When
     * a drip push is waiting it is queued in place of the old one; otherwise the image cache is
     * cleared. In the drip case the cache, which holds the images handleDripPush preloaded, is
     * kept.
     */
    private void handleNotificationDeleted(Context context, Bundle extras) {
        int notificationId = extras.getInt(QgConstants.notificationIdKey, 0);
        resetFlags();
        Utility.putStringPref(QgConstants.gifMessageKey, "", context);
        cancelNotification(context, notificationId);
        if (!displayDripPushIfAny()) {
            ImageLoader.clearCache(context);
        }
    }

    /**
     * Queues a job to this service; a null action or bundle is left off the intent.
     */
    private void sendActionIntent(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        if (action != null)
            intent.setAction(action);
        if (bundle != null)
            intent.putExtras(bundle);
        enqueueIntent(context, intent);
    }

    /**
     * Next and prev links pass pos on as an offset in a displayCorrespondingFrameAction job, which
     * resets the flags and shows that carousel entry.
     */
    private void handleSwipeBrowse(Uri data) {
        int pos = Integer.parseInt(data.getQueryParameter("pos"));
        Intent intent = new Intent(appContext, NotificationJobIntentService.class);
        intent.setAction(QgConstants.displayCorrespondingFrameAction);
        intent.putExtra("pos", pos);
        enqueueIntent(appContext, intent);
    }

    /**
     * True only for type "carousel" when every item has a title or a message; an empty array also
     * gives true, and a slider always gives false.
     */
    public static boolean isCarouselValid(JSONObject message) throws JSONException {
        if (message.optString("type").equalsIgnoreCase("carousel")) {
            JSONArray jArray = message.optJSONArray("carousel");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                if (!jsonObject.has("title") && !jsonObject.has("message")) {
                    return false;
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Shows entry 0, then cycles entries 1 to frameCount−1 until a stop condition holds. With four
     * frames, frameIndex = i % 3 + 1 runs 1, 2, 3, 1, 2, 3, and after each show the thread sleeps
     * frameDelays 0, 1, 2. A single-frame GIF skips the loop.
     */
    protected static void startGifAnimation() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isGifRunning = true;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long startTimeMillis = System.currentTimeMillis();
                    gifNotifications.get(0).show();
                    int i = 0;
                    // The loop stops on any of three conditions: the frame count, resetFlags()
                    // clearing isGifRunning from another call, or the elapsed wall-clock time
                    // reaching gifDurationMillis: 30000 ms, and 15000 ms for a bgGif.
                    while (gifDecoder.getFrameCount() > 1 && isGifRunning &&
                            (System.currentTimeMillis() - startTimeMillis) < gifDurationMillis) {
                        // Entry 0 is shown once before the loop and never again inside it; the
                        // modulo keeps the index between 1 and frameCount−1.
                        int frameIndex = i % (gifDecoder.getFrameCount() - 1) + 1;
                        gifNotifications.get(frameIndex).show();
                        Thread.sleep(frameDelays.get(frameIndex - 1));
                        i++;
                    }
                    // When the loop ends by its frame-count or time check rather than by
                    // resetFlags, entry 1 is left on screen. For a basic message that is frame 0
                    // built without the basic flag.
                    if (isGifRunning && gifNotifications.size() > 1) {
                        gifNotifications.get(1).show();
                    } //this is displayed when auto cancellation of timeout happens

                    // Marks the GIF finished so restoreNotification may start it again.
                    isGifRunning = false;
                } catch (Exception e) {
                    Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception: %s", e);
                }

                return null;
            }
        };
        task.execute();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void handleDeepLinkIntent(Context context, Intent intent) {
        Uri uri = Uri.parse(intent.getStringExtra(QgConstants.deepLinkKey));
        String host = uri.getHost();
        JSONObject json = new JSONObject();

        try {
            int notificationId = intent.getIntExtra(QgConstants.notificationIdKey, 0);
            json.put(QgConstants.notificationIdKey, notificationId);
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "deepLink::" + uri.toString());
            if ("click".equals(host)) {

                QG.getInstance(context).setNotificationAndTime(QgConstants.lastClickNotificationKey, notificationId);
                // head=true marks the main body link built in buildCarouselItems, so actionId 100
                // replaces the card position.
                boolean head = uri.getBooleanQueryParameter("head", false);
                json.put("actionId", Integer.parseInt(uri.getQueryParameter("pos")));
                if (head) json.put("actionId", 100);
                json.put("qgTag", uri.getQueryParameter("qgTag"));
                String key = uri.getQueryParameter(QgConstants.deepLinkKey);
                // "home" maps to null, which makes displayDeepLink open the app's launch intent.
                if ("home".equals(key)) {
                    key = null;
                }

                QG.getInstance(context).logEvent("notification_clicked", json);

                Bundle bundle = intent.hasExtra(QgConstants.qgPayloadKey) ? intent.getBundleExtra(QgConstants.qgPayloadKey) : null;
                displayDeepLink(context, key, bundle);
                Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "%s - %s", QgConstants.deepLinkKey, key);
            } else if ("next".equals(host) || "prev".equals(host)) {

                QG.getInstance(context).logEvent("notification_browsed", json);
                handleSwipeBrowse(uri);
                Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "%s - %s", QgConstants.deepLinkKey, uri);
            } else if ("change".equalsIgnoreCase(host)) {
                // Without an actionId extra the event records 100.
                json.put("actionId", intent.getIntExtra("actionId", 100));
                QG.getInstance(context).logEvent("notification_browsed", json);
                handleBrowseChange(uri);
                Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "%s - %s", QgConstants.deepLinkKey, uri);
            } else if ("dismiss".equalsIgnoreCase(host)) {
                json.put("actionId", intent.getIntExtra("actionId", 100));
                QG.getInstance(context).logEvent("qg_notification_dismissed", json);
                cancelNotification(context, NotificationRenderer.NOTIFICATION_ID);
                Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Dismiss button pressed - Notification has been cleared");
            }
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "JSONException - %s ", e);
        }
    }

    /**
     * Stages a basic drip push carried inside another message. It preloads its icon and big image,
     * saves it under dripPushMessageKey and sets QG.showDripPush; displayDripPushIfAny queues it
     * when the current notification is deleted. Other drip types are ignored.
     */
    private void handleDripPush(JSONObject msg) throws IOException {
        JSONObject jsonObject = msg.optJSONObject("qgDripPush");
        if (jsonObject != null && "basic".equalsIgnoreCase(jsonObject.optString("type", ""))) {
            String imageUrl = jsonObject.optString("imageUrl", "");
            if (!imageUrl.isEmpty()) {
                ImageLoader.loadImage(appContext, imageUrl);
            }

            String bigImageUrl = jsonObject.optString("bigImageUrl", "");
            if (!bigImageUrl.isEmpty()) {
                // resize_image defaults to true, so the big image is resized to the screen aspect
                // ratio unless the message turns this off.
                boolean resizeImage = jsonObject.optBoolean("resize_image", true);
                if (resizeImage) {
                    ImageLoader.loadResizedImage(appContext, bigImageUrl, Utility.getScreenAspectRatio(appContext));
                } else {
                    ImageLoader.loadImage(appContext, bigImageUrl);
                }
            }

            Utility.putStringPref(QgConstants.dripPushMessageKey, jsonObject.toString(), appContext);
            QG.showDripPush = true;
        }
    }

    /**
     * Stops any running animation, drops duplicates on first run, logs the receipt, checks the
     * network type, then dispatches by type. If a display path throws, it tries a plain basic
     * notification built from title and message, and then rethrows so onHandleWork logs the
     * failure.
     */
    private void displayNotification(JSONObject message) throws Exception {

        resetFlags();
        // an earlier message's GIF frame is no image of this one
        firstFrameBitmap = null;


        // The pair (notificationId, rno) marks a delivery, with rno defaulting to 0; a pair
        // already stored makes the message return silently. Copies queued with firstRun false skip
        // this.
        if (message.optBoolean("firstRun", true)) {
            int rno = message.optInt("rno", 0);
            int notificationId = message.getInt(QgConstants.notificationIdKey);

            if (NotificationStorage.hasNotificationTuple(appContext, notificationId, rno)) {
                return;
            }
            NotificationStorage.storeNotificationTuple(appContext, notificationId, rno);

        }

        logNotificationReceived(message);

        // The result is stored in the message so later steps receive it. When the network is
        // incompatible the message is dropped unless showTextOnly is true.
        boolean compatible = isNetworkCompatible(message.optString("networkType"));

        message.put("isCompatibleNetworkType", compatible);
        if (!compatible) {
            QG.getInstance(appContext).logException(Utility.buildErrorJson(appContext, new Exception("Incompatible network type")));
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Incompatible network type");
            if (!message.optBoolean("showTextOnly", false))
                return;
        }

        try {
            String type = message.optString("type");
            if (type.equalsIgnoreCase("gif")) {
                displayGifNotification(message);
            } else if (type.equalsIgnoreCase("animation") || type.equalsIgnoreCase("internalGif")) {
                startAnimationTimer(message);
            } else if (type.equalsIgnoreCase("slider") || type.equalsIgnoreCase("carousel")) {
                displayCarouselNotification(message);
            } else if (type.equalsIgnoreCase("dynamic")) {
                // A dynamic payload arrives as a gzip, base64 string and is replaced in place by
                // the parsed object, so later steps read it as JSON.
                String str = message.getString("dynamic");
                JSONObject jsonObject = new JSONObject(Utility.decodeGzipBase64(str));
                message.put("dynamic", jsonObject);
                displayDynamicNotification(message);
            } else if ("basic".equalsIgnoreCase(type)) {
                // A basic message is first tried as a GIF; when no GIF URL is present or decoding
                // fails it is shown as a plain notification.
                isBasicType = true;
                boolean isDisplayed = prepareGifNotification(message);
                if (!isDisplayed)
                    displayBasicNotification(message);
            } else {
                displayBasicNotification(message);
            }
        } catch (Exception e) {

            // The fallback needs title, message and notificationId; if any is missing, getString
            // throws and only a log line is written.
            try {
                String title = message.getString("title");
                String text = message.getString("message");
                long notificationId = message.getLong("notificationId");
                JSONObject qgPayload = message.optJSONObject("qgPayload");
                JSONObject basicPayload = new JSONObject();
                basicPayload.put("source", "QG");
                basicPayload.put("notificationId", notificationId);
                basicPayload.put("title", title);
                basicPayload.put("message", text);
                basicPayload.put("qgPayload", qgPayload);
                basicPayload.put("type", "basic");

                if (message.has("channelId")) {
                    basicPayload.put("channelId", message.getString("channelId"));
                }

                displayBasicNotification(basicPayload);
            } catch (Exception e1) {
                Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception is displaying basic notification on qg_exception : %s", e1);
            }

            // The wrapped exception reaches onHandleWork, which logs it.
            throw new Exception(e);
        }

    }

    /**
     * Clears only the timer and GIF flags; isCarouselRunning and taskRun are left unchanged.
     */
    protected static void resetFlags() {
        isTaskRunning = false;
        isGifRunning = false;
    }

    /**
     * Uses the first of bigImageUrl, imageUrl or bgGif that ends in .gif or .GIF, downloads it,
     * saves the message, decodes it and builds one renderer per frame, then starts the frame loop.
     * It returns false when no GIF URL is present or decoding fails. Only Errors are caught here,
     * so a failing download or renderer throws to the caller.
     */
    private boolean prepareGifNotification(JSONObject message) throws Exception {
        byte[] data;

        try {

            String bigImageUrl = message.optString("bigImageUrl");
            String gifImage = message.optString("imageUrl");
            String bgGif = message.optString("bgGif");
            // Resets the duration on every call so a previous bgGif's 15-second cap does not carry
            // over.
            gifDurationMillis = 30000L;
            if (bigImageUrl.endsWith(".gif") || bigImageUrl.endsWith(".GIF")) {
                data = Utility.fetchWithRetry(bigImageUrl);
            } else if (gifImage.endsWith(".gif") || gifImage.endsWith(".GIF")) {
                data = Utility.fetchWithRetry(gifImage);
            } else if (bgGif.endsWith(".gif") || bgGif.endsWith(".GIF")) {
                data = Utility.fetchWithRetry(bgGif);
                // A bgGif runs for 15 seconds, other GIFs for 30.
                gifDurationMillis = 15000L;
            } else {
                return false;
            }

            // The message is saved under gifMessageKey before decoding. restoreNotification can then
            // rebuild the GIF later. handleNotificationDeleted clears this key.
            Utility.putStringPref(QgConstants.gifMessageKey, message.toString(), appContext);
            gifDecoder = new GifDecoder();
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "basic notification gif size: %s", data.length);
            int result = gifDecoder.read(data);
            // A decode failure returns false, so the caller shows the message without the GIF.
            // startGifAnimation is not reached.
            if (result != GifDecoder.STATUS_OK) {
                Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "gif decoder read fail returning from here....");
                return false;
            }

            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "basic notification frame count: %s", gifDecoder.getFrameCount());
            frameDelays = new ArrayList<>();
            gifNotifications = new ArrayList<>();
            String type = message.optString("type");
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "msgType: %s", type);
            // advance() moves the decoder to the next frame before getDelay and getFrame read it.
            for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                gifDecoder.advance();
                frameDelays.add(gifDecoder.getDelay());
                // createBitmap copies the decoder's current frame, so the next advance does not
                // overwrite a bitmap already handed to a renderer.
                Bitmap frame = Bitmap.createBitmap(gifDecoder.getFrame());

                if (i == 0) {
                    // The first frame is kept statically. displayBasicNotification and
                    // displayCarouselNotification reuse it as the image for this message's later
                    // renders, until the next message arrives.
                    firstFrameBitmap = frame;
                }

                // Carousel and slider frames take their text from the first carousel item rather
                // than from the whole message.
                NotificationRenderer notification = new NotificationRenderer(appContext, message.optString("type"), frame, isBasicType);

                if ("carousel".equalsIgnoreCase(type) || "slider".equalsIgnoreCase(type)) {
                    JSONObject json = getNotificationList().getJSONObject(0);
                    notification.applyMessage(json);
                } else {
                    notification.applyMessage(message);
                }
                gifNotifications.add(notification);

                // True only on the first pass for a basic message. Clearing the flag makes the
                // extra copy and all later frames render without it, which gives the list layout
                // described at gifNotifications.
                if (isBasicType) {

                    isBasicType = false;
                    NotificationRenderer nonBasicCopy = new NotificationRenderer(appContext, message.optString("type"), frame, isBasicType);

                    if ("carousel".equalsIgnoreCase(type) || "slider".equalsIgnoreCase(type)) {
                        JSONObject json = getNotificationList().getJSONObject(0);
                        nonBasicCopy.applyMessage(json);
                    } else {
                        nonBasicCopy.applyMessage(message);
                    }
                    gifNotifications.add(nonBasicCopy);
                }
            }
        } catch (Error e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception: %s", e);
            QG.getInstance(appContext).logException(Utility.buildErrorJson(appContext, new Exception(e)));
        }

        // Also reached after a caught Error, in which case the animation starts with whatever
        // frames were built.
        startGifAnimation();

        return true;
    }

    /**
     * Sends a receipt event when sendReceipt is set, registers the campaign with InAppManager, and
     * triggers it right away when its when-condition event is app_launched.
     */
    private void processInAppCampaign(JSONObject message) throws JSONException {
        JSONObject inAppJson = message.optJSONObject("inApp");

        if (inAppJson.optBoolean("sendReceipt", false)) {
            JSONObject eventJson = new JSONObject().put(QgConstants.notificationIdKey, inAppJson.optInt(QgConstants.notificationIdKey)).put("messageNo", inAppJson.optInt("messageNo"));
            QG.getInstance(appContext).logEvent("qg_inapp_received", eventJson);
        }
        InAppManager inAppManager = InAppManager.getInstance(getApplication());
        inAppManager.addCampaign(inAppJson);

        JSONObject whenCond = inAppJson.optJSONObject("whenCond");
        if (whenCond != null) {
            String eventName = whenCond.optString("eventName", "");
            if ("app_launched".equalsIgnoreCase(eventName)) {
                inAppManager.triggerCampaign(eventName, null);
            }
        }
    }

    /**
     * Builds the user-details JSON, adds location under locn when the message asks for it and a
     * location is available, then logs it.
     */
    private void sendUserDetails(JSONObject message) {
        JSONObject details = Utility.getUserDetails(appContext);
        if (message.optBoolean("location", false)) {
            try {
                JSONObject loc = ContextUtils.getLocationDetails(appContext);
                if (loc != null) {
                    details.put("locn", loc);
                }
            } catch (JSONException e) {
                Utility.logFormatted(LogLevel.DEBUG, "Exception", "exception in fetching location details", e);
            }
        }
        QG.getInstance(appContext).logUserDetails(details);
    }

    /**
     * A "gif" message is shown as one static renderer; actions are added only on first run, so a
     * copy queued again by processInternalGif keeps none.
     */
    private void displayGifNotification(JSONObject message) throws Exception {
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Start of setGifStart()");
        NotificationRenderer notification = new NotificationRenderer(appContext, message.optString("type"));
        notification.applyMessage(message);
        if (message.optBoolean("firstRun", true))
            notification.applyActions(message);
        notification.show();
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "End of setGifStart()");
    }

    /**
     * Reuses the decoded first GIF frame when this message produced one; otherwise the renderer
     * gets no bitmap.
     */
    private void displayBasicNotification(JSONObject message) throws Exception {

        NotificationRenderer basicNotification = null;

        if (firstFrameBitmap != null) {
            basicNotification = new NotificationRenderer(appContext, message.optString("type"), firstFrameBitmap, isBasicType);
        } else {
            basicNotification = new NotificationRenderer(appContext, message.optString("type"));
        }

        basicNotification.applyMessage(message);
        basicNotification.show();
    }

    /**
     * Logs the current user details with no location, for the get-user-details action.
     */
    private void logUserDetails() {

        JSONObject json = Utility.getUserDetails(appContext);

        QG.getInstance(appContext).logUserDetails(json);
    }

    /**
     * Reads the template object stored under the message's type and preloads the images for both
     * its screens and its cs lists; either list may be absent.
     */
    private void loadTemplateViews(JSONObject messageJson) throws IOException, JSONException {
        JSONObject json = messageJson.getJSONObject(messageJson.getString("type"));
        JSONArray screens = json.optJSONArray("screens");
        JSONObject views = json.getJSONObject("views");
        JSONObject values = json.getJSONObject("values");
        JSONArray cs = json.optJSONArray("cs");
        downloadScreenImages(screens, views, values);
        downloadScreenImages(cs, views, values);
    }

    /**
     * Requests settings, a pending notification, the first exit push and in-app campaigns, passing
     * the stored in-app and notification version numbers. Each part of the response is stored or
     * queued on its own, so a failure in one part does not stop the in-app part. Any exception is
     * logged and the connection and stream are closed.
     */
    private void fetchInAppCampaigns() {

        long versionNo = Utility.getLongPref(getApplicationContext(), QgConstants.inAppVersionKey, 0);
        long notificationVersion = Utility.getLongPref(getApplicationContext(), "nvn", 0);
        SharedPreferences prefs = Utility.getPrefs(appContext);
        String appId = prefs.getString(QgConstants.appIdKey, "");
        String userId = Long.toString(Utility.getOrCreateUserId(appContext));
        HttpURLConnection conn = null;
        InputStream in = null;
        String readLine = null;
        try {
            URL url;
            // exit-push is requested only while no first exit push has been stored yet. Once
            // firstExitPushKey holds a value, later requests omit it.
            if (Utility.getStringOrEmpty(appContext, QgConstants.firstExitPushKey).isEmpty()) {
                url = new URL(String.format(QgConstants.userDataUrl() + "?device=android&settings=1&exit-push=1&notification=1&inapp=1&versionNo=%s&appId=%s&userId=%s&nvn=%s",
                        versionNo, appId, userId, notificationVersion));
            } else {
                url = new URL(String.format(QgConstants.userDataUrl() + "?device=android&settings=1&inapp=1&notification=1&versionNo=%s&appId=%s&userId=%s&nvn=%s",
                        versionNo, appId, userId, notificationVersion));
            }
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "url: %s", url);

            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            int responseCode = conn.getResponseCode();
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Response Code : " + conn.getResponseCode());
            // On any other status nothing is stored, and the same version numbers are sent next
            // time.
            if (responseCode == 200) {
                in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // Only the first line of the body is parsed, so the response must be a single-line
                // JSON object.
                readLine = reader.readLine();
                JSONObject response = new JSONObject(readLine);
                try {
                    if (response.has("interval")) {
                        Utility.putLongPref("interval", response.getLong("interval"), appContext);
                    }
                    if (response.has("notification")) {
                        JSONObject json = response.getJSONObject("notification");
                        // nvn is stored before the empty check, so the next request reports it
                        // even when no message came back.
                        Utility.putLongPref("nvn", json.optLong("nvn", 0), getApplicationContext());
                        JSONObject message = json.getJSONObject("message");
                        if (message.length() == 0) {
                            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "message is empty: " + message.toString());
                        } else {

                            Bundle bundle = new Bundle();
                            bundle.putString("message", message.toString());

                            Intent intent = new Intent(appContext, NotificationJobIntentService.class);
                            intent.setAction(QgConstants.qgAction);
                            intent.putExtras(bundle);
                            // The returned message goes through the normal qgAction path,
                            // processMessage.
                            enqueueIntent(appContext, intent);
                        }
                    }

                    if (Utility.getStringOrEmpty(appContext, QgConstants.firstExitPushKey).isEmpty()) {
                        if (response.has("exit-push")) {
                            JSONObject jsonObject = response.optJSONObject("exit-push");
                            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "First exit push message: " + jsonObject.toString());
                            Utility.putStringPref(QgConstants.firstExitPushKey, jsonObject.toString(), appContext);
                        }
                    }
                } catch (Exception exception) {
                    Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception in fetch/add first exit push: %s", exception);
                }

                // A missing inapp object or campaigns array throws inside this block, is logged,
                // and leaves the stored in-app version unchanged.
                try {
                    JSONObject json = response.optJSONObject("inapp");
                    Utility.putLongPref(QgConstants.inAppVersionKey, json.optLong("versionNo", 0), getApplicationContext());
                    JSONArray campaigns = json.optJSONArray("campaigns");

                    for (int i = 0; i < campaigns.length(); i++) {
                        JSONObject message = campaigns.getJSONObject(i);
                        processInAppCampaign(message);
                    }

                    Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "response is : %s", readLine);
                } catch (Exception exception) {
                    Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception in fetch/add inapp campaigns : %s", exception);
                }
            } else {
                Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "InApp campaigns are not updated");
            }
        } catch (Exception exception) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception in fetch/add inapp campaigns : %s", exception);
        } finally {
            // Releases resources
            Utility.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Saves the message for displayNotificationAt and preloads its images. When the object under
     * the type has both secondsToRun and millisecondsToRefresh, the screens are cycled by
     * startCarouselTimer; otherwise one renderer with actions is shown.
     */
    private void displayDynamicNotification(JSONObject messageJson) throws Exception {
        setDynamicMessage(messageJson);
        loadTemplateViews(messageJson);

        String type = messageJson.getString("type");
        if ((messageJson.getJSONObject(type).has("secondsToRun")) && messageJson.getJSONObject(type).has("millisecondsToRefresh")) {
            startCarouselTimer(messageJson);
        } else {
            NotificationRenderer notification = new NotificationRenderer(appContext, messageJson.optString("type"));
            notification.applyMessage(messageJson);
            notification.applyActions(messageJson);
            notification.show();
        }
    }

    /**
     * Builds one renderer per screen: the count comes from cs when present, else from screens.
     * Before each renderer, the screen index is written as std into the message's type object. If
     * an exception occurs, the renderers built so far are returned.
     */
    private List<NotificationRenderer> createSliderNotifications(JSONObject message) {
        List<NotificationRenderer> notifications = new ArrayList<>();

        try {
            String type = message.getString("type");
            JSONObject json = message.getJSONObject(type);
            int length;
            if (json.has("cs")) {
                length = json.getJSONArray("cs").length();
            } else {
                length = json.getJSONArray("screens").length();
            }
            for (int i = 0; i < length; i++) {
                message.getJSONObject(type).put("std", i);
                NotificationRenderer notification = new NotificationRenderer(appContext, type);
                notification.applyMessage(message);
                notifications.add(notification);
            }
        } catch (Exception e) {
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "exception " + e);
        }

        return notifications;
    }


    /**
     * Falls back to the base context when no application context is available.
     */
    private void initContext() {

        if (getApplicationContext() == null) {
            appContext = getBaseContext();
        } else {
            appContext = getApplicationContext();
        }
    }


    /**
     * Shows the two carousel renderers in turn, waiting carouselRefreshMillis between shows, and
     * stops early when isCarouselRunning is cleared. With 15 seconds, 500 ms and 2 renderers,
     * passes = 15000 / 1000 = 15, giving 30 shows over about 15 seconds. With no renderers or a
     * zero setting, it only clears the flag.
     */
    private void startNextButtonBlink() {
        if (carouselNotifications.size() != 0 && carouselRefreshMillis != 0 && carouselDurationSeconds != 0) {
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "start of carousel or slider next button blinking");
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The static settings are read again on the background thread, since
                    // setupCarousel may have changed them after the check above.
                    if (carouselRefreshMillis * carouselNotifications.size() != 0) {
                        // Integer division: when one full pass takes longer than the duration,
                        // passes is 0 and nothing is shown.
                        int passes = (carouselDurationSeconds * 1000) / (carouselRefreshMillis * carouselNotifications.size());
                        Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "slider or carousel notifictions size: %s", carouselNotifications.size());
                        for (int j = 0; j < passes; j++) {
                            if (!isCarouselRunning) {
                                break;
                            }
                            for (int k = 0; k < carouselNotifications.size(); k++) {
                                if (!isCarouselRunning) {
                                    break;
                                }
                                Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "display notification called");
                                carouselNotifications.get(k).show();
                                try {
                                    Thread.sleep(carouselRefreshMillis);
                                } catch (InterruptedException e) {
                                    Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Thread interrupted");
                                }
                            }
                        }
                    }


                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // On completion the shared list is replaced. A later nextButtonBlinkAction with no
                    // new setupCarousel then finds size 0 and only clears isCarouselRunning.
                    isCarouselRunning = false;
                    carouselNotifications = new ArrayList<>();
                }
            };

            task.execute();
        } else {
            isCarouselRunning = false;
        }
    }

    /**
     * Cycles the dynamic screens for secondsToRun, defaulting to 15, at millisecondsToRefresh,
     * defaulting to 200. With 15 seconds, 200 ms and 5 screens, passes = 15000 / 1000 = 15, giving
     * 75 shows. When not stopped, it ends on the first screen.
     */
    private void startCarouselTimer(JSONObject messageJson) {

        final String type = messageJson.optString("type");
        if (!isTaskRunning) {
            // Claims a new run number; taskRun moving on marks any older task as out of date.
            final int run = ++taskRun;
            AsyncTask<JSONObject, Void, Void> task = new AsyncTask<JSONObject, Void, Void>() {
                @Override
                protected Void doInBackground(JSONObject... params) {
                    try {
                        List<NotificationRenderer> notifications;
                        JSONObject jsonObject = params[0];
                        int pos = 0;
                        JSONObject json = jsonObject.optJSONObject(type);
                        int sec = json.optInt("secondsToRun", 15);
                        int sleepMillis = json.optInt("millisecondsToRefresh", 200);
                        notifications = createSliderNotifications(jsonObject);
                        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "running " + type);


                        // The divisor is the list length times the delay; an empty list divides by
                        // zero, and the ArithmeticException is caught and logged below.
                        int passes = (1000 * sec) / (json.has("cs") ? json.getJSONArray("cs").length() * sleepMillis : json.getJSONArray("screens").length() * sleepMillis);
                        passLoop:
                        for (int i = 0; i < passes; i++) {
                            for (int k = 0; k < notifications.size(); k++) {
                                // isTaskRunning is static and cleared by resetFlags(). Any new
                                // message, deletion or frame jump stops this loop at the next
                                // screen, and so does a newer timer or animation task.
                                if (!isTaskRunning || run != taskRun)
                                    break passLoop;
                                notifications.get(k).show();
                                try {
                                    Thread.sleep(sleepMillis);
                                } catch (InterruptedException e) {
                                    Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Thread interrupted");
                                }
                            }
                        }
                        // displays the original notification after a run that nothing stopped
                        if (isTaskRunning && run == taskRun)
                            (notifications.get(pos)).show();

                        // Only the latest task clears the flag, so an older task ending cannot
                        // clear a newer task's claim.
                        if (run == taskRun)
                            isTaskRunning = false;
                    } catch (Exception e) {
                        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "exception " + e);
                    }
                    return null;
                }
            };

            // The flag is set on the calling thread before execute. A second timer request
            // arriving before the task starts still sees true and is rejected by the check above.
            isTaskRunning = true;
            task.execute(messageJson);
        } else {
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "thread is already running");
        }
    }

    /**
     * Takes both settings from the top level of the message; when both are nonzero, builds two
     * renderers from the first carousel item. The first is built while isFirstCarouselItem is
     * true. The blink starts only when the keyguard is not restricting input; otherwise the
     * renderers wait for a later nextButtonBlinkAction.
     */
    private void setupCarousel(JSONObject message) throws Exception {
        carouselRefreshMillis = message.optInt("millisecondsToRefresh", 0);
        carouselDurationSeconds = message.optInt("secondsToRun", 0);
        if (carouselRefreshMillis != 0) {
            if (carouselDurationSeconds != 0) {
                carouselNotifications = new ArrayList<>(2);
                for (int i = 0; i < 2; i++) {
                    NotificationRenderer notification;

                    notification = new NotificationRenderer(appContext, message.optString("type"));

                    if (i % 2 == 0) {
                        isFirstCarouselItem = true;
                        notification.applyMessage(getNotificationList().getJSONObject(0));
                        isFirstCarouselItem = false;
                    } else {
                        notification.applyMessage(getNotificationList().getJSONObject(0));
                    }
                    carouselNotifications.add(notification);

                }

                KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                // On a locked screen isCarouselRunning is left unchanged and no blink task starts.
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "screen is locked");
                } else {
                    Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "screen is not locked");
                    isCarouselRunning = true;
                    startNextButtonBlink();
                }
            }
        }
    }

    /**
     * Builds and stores the carousel items, sets up the blink, then tries the message's GIF. The
     * static first item, with actions, is built either way but shown only when no GIF was started,
     * so a GIF replaces it on screen.
     */
    private void displayCarouselNotification(JSONObject message) throws Exception {
        setNotificationList(buildCarouselItems(message));
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", notificationList.toString());
        setupCarousel(message);


        boolean isDisplayed = prepareGifNotification(message);

        NotificationRenderer notification = null;

        if (firstFrameBitmap != null) {
            notification = new NotificationRenderer(appContext, message.optString("type"), firstFrameBitmap, isBasicType);
        } else {
            notification = new NotificationRenderer(appContext, message.optString("type"));
        }

        notification.applyMessage(getNotificationList().getJSONObject(0));
        notification.applyActions(message);

        if (!isDisplayed)
            notification.show();
    }

    private JSONArray buildCarouselItems(JSONObject message) throws IOException, JSONException {
        JSONArray jsonArray = new JSONArray();
        String type = message.optString("type");
        JSONArray msgArray = message.optJSONArray(type);

        int noOfCards = type.equalsIgnoreCase("slider") ? 1 : 3;

        for (int i = 0; i < msgArray.length(); i++) {
            // Copying through toString makes each entry's top-level fields independent of the
            // others.
            JSONObject msg = new JSONObject(message.toString());
            msg.put("pos", i);
            String mainDeepLink = String.format("notify://click?deepLink=%s&pos=%s&head=true", Uri.encode(msg.optString(QgConstants.deepLinkKey, "home")), i);
            msg.put(QgConstants.deepLinkKey, mainDeepLink);
            JSONArray cards = new JSONArray();
            for (int j = 0; j < noOfCards; j++) {
                int index = (i + j) % msgArray.length();
                JSONObject json = msgArray.getJSONObject(index);
                String image = json.optString("image");
                ImageLoader.loadImage(appContext, image);
                json.put("pos", index);
                cards.put(j, json);
            }
            msg.put(type, cards);

            // isCarouselV2 is computed from the original message, so every entry gets the same
            // value.
            msg.put("isCarouselV2", isCarouselValid(message));

            if (message.has("iconImage")) {
                msg.put("iconImage", message.getString("iconImage"));
            }
            jsonArray.put(msg);
        }

        Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "JSONArray :%s ", jsonArray.toString());
        return jsonArray;
    }

    /**
     * Cycles one renderer per image URL for secondsToRun, defaulting to 15, at
     * millisecondsToRefresh, defaulting to 200; with 15 seconds, 200 ms and 3 images that is 15000
     * / 600 = 25 passes. An "animation" first shows a basic notification. An "internalGif" that is
     * not stopped or replaced ends by broadcasting its type and message to
     * NotificationIntentProcessor.
     */
    private void startAnimationTimer(JSONObject messageJson) {

        final String type = messageJson.optString("type");
        if (!isTaskRunning) {
            final int run = ++taskRun;

            AsyncTask<JSONObject, Void, Void> task = new AsyncTask<JSONObject, Void, Void>() {
                @Override
                protected Void doInBackground(JSONObject... params) {
                    try {
                        List<NotificationRenderer> notifications;
                        JSONObject jsonObject = params[0];


                        JSONObject json = jsonObject.optJSONObject(type);
                        int sec = json.optInt("secondsToRun", 15);
                        int sleepMillis = json.optInt("millisecondsToRefresh", 200);
                        notifications = createImageNotifications(jsonObject);

                        // The basic notification is shown only when this task is still current,
                        // since a newer message may already have replaced it.
                        if (isTaskRunning && run == taskRun && type.equalsIgnoreCase("animation")) {
                            NotificationRenderer notification = new NotificationRenderer(appContext, "basic");
                            notification.applyMessage(jsonObject);
                            notification.show();
                        }


                        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "running " + type);

                        // No images makes the divisor zero; the ArithmeticException is caught and
                        // logged below.
                        int passes = (1000 * sec) / (notifications.size() * sleepMillis);
                        passLoop:
                        for (int i = 0; i < passes; i++) {
                            for (int k = 0; k < notifications.size(); k++) {
                                if (!isTaskRunning || run != taskRun)
                                    break passLoop;
                                (notifications.get(k)).show();
                                try {
                                    Thread.sleep(sleepMillis);
                                } catch (InterruptedException e) {
                                    Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Thread interrupted");
                                }
                            }
                        }
                        // The broadcast is skipped when the loop was stopped by resetFlags or by a
                        // newer task.
                        if (isTaskRunning && run == taskRun && type.equalsIgnoreCase("internalGif")) {

                            Intent intent = new Intent(appContext, NotificationIntentProcessor.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("type", type);
                            bundle.putString("message", jsonObject.toString());

                            intent.putExtras(bundle);

                            appContext.sendBroadcast(intent);
                        }

                        // Only the latest task clears isTaskRunning, as in startCarouselTimer.
                        if (run == taskRun)
                            isTaskRunning = false;
                    } catch (Exception e) {
                        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "exception " + e);
                    }
                    return null;
                }
            };

            isTaskRunning = true;
            task.execute(messageJson);
        } else {
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "thread is already running");
        }
    }

    /**
     * Writes each image URL into the shared message as contentImageUrl before building its
     * renderer; after the loop the message holds the last URL.
     */
    private List<NotificationRenderer> createImageNotifications(JSONObject messageJson) throws Exception {
        String type = messageJson.optString("type");
        JSONArray jsonArray = messageJson.optJSONObject(type).optJSONArray("images");
        List<NotificationRenderer> notificationList = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            NotificationRenderer notification = new NotificationRenderer(appContext, type);
            messageJson.put("contentImageUrl", jsonArray.get(i));
            notification.applyMessage(messageJson);
            notificationList.add(notification);
        }
        return notificationList;
    }

    /**
     * Always records this notification id and time under lastNotificationKey. The
     * notification_received event is sent only on first run when sendReceipt is not false; drip
     * pushes queued by displayDripPushIfAny set it to false.
     */
    private void logNotificationReceived(JSONObject message) throws JSONException {
        boolean sendReceipt = message.optBoolean("sendReceipt", true);
        boolean firstRun = message.optBoolean("firstRun", true);
        int notificationId = message.getInt(QgConstants.notificationIdKey);

        QG.getInstance(appContext).setNotificationAndTime(QgConstants.lastNotificationKey, notificationId);

        if (sendReceipt && firstRun) {
            JSONObject json = new JSONObject();
            json.put(QgConstants.notificationIdKey, notificationId);
            QG.getInstance(appContext).logEvent("notification_received", json);
        }
    }

    //return notification list
    public JSONArray getNotificationList() throws JSONException {
        // Loads lazily from preferences and returns null when no list was ever stored.
        if (notificationList == null) {
            String jsonArrayString = Utility.getPrefs(appContext).getString(QgConstants.notificationListKey, null);
            if (jsonArrayString != null) {
                notificationList = new JSONArray(jsonArrayString);
            }
        }
        return notificationList;
    }

    // Shows the screen at the given position of the cached dynamic notification
    protected void displayNotificationAt(int pos) throws Exception {
        // std selects the screen the renderer draws; the same cached message is changed in place
        // for each position.
        dynamicMessage = getDynamicMessage();
        String type = dynamicMessage.getString("type");
        dynamicMessage.getJSONObject(type).put("std", pos);
        NotificationRenderer notification = new NotificationRenderer(appContext, type);
        notification.applyMessage(dynamicMessage);
        notification.show();
    }

    //set notification list
    public void setNotificationList(JSONArray list) {
        // Stored in preferences as well, so getNotificationList can rebuild it when the static
        // field is null.
        String jsonStr = list.toString();
        Utility.putStringPref(QgConstants.notificationListKey, jsonStr, appContext);
        notificationList = list;
    }

    public void setDynamicMessage(JSONObject json) {
        String jsonStr = json.toString();
        // Stored in preferences as well, so getDynamicMessage can rebuild it when the static field
        // is null.
        Utility.putStringPref(QgConstants.dynamicMessageKey, jsonStr, appContext);
        dynamicMessage = json;
    }

    public JSONObject getDynamicMessage() throws JSONException {
        // Loads lazily from preferences and returns null when nothing was stored, in which case
        // displayNotificationAt fails on the getString call.
        if (dynamicMessage == null) {
            String jsonObjectString = Utility.getPrefs(appContext).getString(QgConstants.dynamicMessageKey, null);
            if (jsonObjectString != null) {
                dynamicMessage = new JSONObject(jsonObjectString);
            }
        }
        return dynamicMessage;
    }

    // Displays the notification list entry at the given offset, wrapping around the list
    protected void displayNotificationByOffset(int offset) throws Exception {
        JSONArray notificationList = getNotificationList();

        if (notificationList == null) {
            Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "notificationList is empty ");
            return;
        }
        // Adding the length first lets an offset of −1 wrap: with 4 items, −1 gives (4 − 1) % 4 =
        // 3, and 5 gives 9 % 4 = 1.
        JSONObject msg = notificationList.getJSONObject((notificationList.length() + offset) % notificationList.length());
        displayBasicNotification(msg);
    }

    protected void restoreNotification() {

        // gifMessageKey is read and then cleared, so a saved GIF is restored at most once per save.
        final String gifMessage = Utility.getStringOrEmpty(appContext, QgConstants.gifMessageKey);
        Utility.putStringPref(QgConstants.gifMessageKey, "", appContext);
        // Nothing happens when no GIF was saved or one is already playing.
        if (!gifMessage.isEmpty() && !isGifRunning) {
            // When the decoded frames are gone, the GIF is downloaded and decoded again with the
            // basic flag off; otherwise the existing frames are replayed.
            if (frameDelays == null || gifDecoder == null || gifNotifications == null) {
                isBasicType = false;
                try {
                    prepareGifNotification(new JSONObject(gifMessage));
                } catch (Exception e) {
                    Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception: %s", e);
                }
            } else {
                startGifAnimation();
            }
        }
    }

    //returns true if a notification is displayed else false
    protected boolean displayDripPushIfAny() {
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "inside displayDripPushIfAny");
        String oldMsg = Utility.getStringPref(appContext, QgConstants.dripPushMessageKey, "");
        Utility.putStringPref(QgConstants.dripPushMessageKey, "", appContext);
        if (!oldMsg.isEmpty() && QG.showDripPush) {
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(oldMsg);
                jsonObject.put("sendReceipt", false);
                // A message without notificationId throws here, the exception is printed, and the
                // unmodified message is still queued.
                Utility.putLongPref(QgConstants.dripPushIdKey, jsonObject.getLong("notificationId"), appContext);
                oldMsg = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bundle.putString("message", oldMsg);
            Intent intent = new Intent(appContext, NotificationJobIntentService.class);
            intent.setAction(QgConstants.qgAction);
            intent.putExtras(bundle);
            enqueueIntent(appContext, intent);

            QG.getInstance(appContext).logEvent("drip_notification_shown");

            return true;
        }
        return false;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Inside onHandleWork");

        initContext();

        if (NotificationHelper.isSdkNotification(intent)) {
            String action = intent.getAction();

            int pos;
            final Bundle extras = intent.getExtras();

            try {
                if ("pig".equals(action)) {
                    processInternalGif(appContext, extras);
                    return;
                }

                if ("notification_deleted".equals(action)) {
                    handleNotificationDeleted(appContext, extras);
                    return;
                }
                if ("aup".equals(action)) {
                    scheduleDisplayActions(appContext);
                    return;
                }

                // Links with the notify scheme are the SDK's own in-notification links; any other
                // click goes through handleActionIntent.
                if (Utility.oneOf(action, "actionClicked", "notification_clicked", "notification_browsed")) {
                    if (intent.hasExtra(QgConstants.deepLinkKey)
                            && "notify".equals(Uri.parse(intent.getStringExtra(QgConstants.deepLinkKey)).getScheme())) {
                        handleDeepLinkIntent(appContext, intent);
                    } else {
                        handleActionIntent(appContext, intent);
                    }
                    return;
                } else if (QgConstants.fetchUserDataAction.equalsIgnoreCase(action)) {
                    fetchInAppCampaigns();
                    return;
                }
                // Starts the batched data logger once at a fixed 15-second rate; the static future
                // keeps later jobs from scheduling it again.
                if (Utility.scheduledFuture == null) {
                    Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "Inside NotificationJobIntentService : scheduledFuture is null");
                    Utility.scheduledFuture = Utility.getScheduledExecutor().scheduleAtFixedRate(QG.getInstance(appContext).batchedDataLogger, 0, 15, TimeUnit.SECONDS);
                }
                if (QgConstants.getUserDetailsAction.equalsIgnoreCase(action)) {
                    logUserDetails();
                } else if (QgConstants.displayCorrespondingFrameAction.equalsIgnoreCase(action)) {
                    // Stops running GIF and timer loops before the chosen carousel entry is shown,
                    // so they do not overwrite it.
                    resetFlags();
                    pos = extras.getInt("pos");
                    displayNotificationByOffset(pos);
                } else if (QgConstants.displayCorrespondingScreenAction.equalsIgnoreCase(action)) {
                    Utility.log(LogLevel.DEBUG, "NotificationJobIntentService", "start time of display corresponding screen ");
                    pos = extras.getInt("pos");
                    displayNotificationAt(pos);
                } else if (QgConstants.nextButtonBlinkAction.equalsIgnoreCase(action)) {
                    // Set before the call, so the blink loop runs unless the renderer list is
                    // empty or a setting is zero.
                    isCarouselRunning = true;
                    startNextButtonBlink();
                } else if (QgConstants.restoreGifAction.equalsIgnoreCase(action)) {
                    restoreNotification();
                } else if (QgConstants.qgAction.equalsIgnoreCase(action)) {
                    processMessage(extras);
                }
            } catch (Exception e) {
                Utility.logFormatted(LogLevel.DEBUG, "NotificationJobIntentService", "Exception : %s", e);
                QG.getInstance(appContext).logException(Utility.buildErrorJson(appContext, e));
            } catch (Error e) {
                // Errors are wrapped and sent through logEvent rather than logException.
                QG.getInstance(appContext).logEvent(Utility.buildErrorJson(appContext, new Exception(e)));
            }
        }
    }
}
