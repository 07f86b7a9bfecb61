/*
 * Turns a push message JSON into a posted notification: applyMessage builds a fresh
 * Notification.Builder with title, text, tap and swipe intents, browse buttons for card arrays, a
 * dynamic screen's image and a GIF play or pause button; applyActions then appends one button per
 * entry of "actions", and show posts the result. The calls must come in that order, since
 * applyActions and show do nothing while builder is still null. Images are fetched synchronously
 * through ImageLoader's cache, so applyMessage waits on the network when an image is not cached.
 * Every PendingIntent takes its request code from one static counter shared by all instances.
 */
package com.syleza.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one state of a push notification from its message and posts it under NOTIFICATION_ID.
 * Taps, buttons and swipes go as broadcasts to NotificationIntentProcessor; taps and buttons carry
 * the message's notificationId, a swipe the id to cancel.
 */
class NotificationRenderer {

    /**
     * Every show() posts under this one id, so each new state replaces the notification already
     * showing instead of stacking; the swipe intent carries it too.
     */
    static final int NOTIFICATION_ID = 281739;

    /**
     * Shared by all renderers and only advanced inside pending() under the class lock, so no two
     * PendingIntents made in this process get the same code until the int wraps around.
     */
    private static int requestCode = 0;

    private final Context context;
    private final String type;
    private final Bitmap frame;
    private final boolean isBasicType;
    private Notification.Builder builder;
    /**
     * Set from the message in applyMessage and copied into every tap and button intent built
     * afterwards; 0 when the message has no id.
     */
    private int notificationId;

    NotificationRenderer(Context context, String type) {
        this(context, type, null, false);
    }

    /**
     * frame is a decoded GIF frame shown as the big picture; the basic-type one alerts, the frames
     * after it are posted silently.
     */
    NotificationRenderer(Context context, String type, Bitmap frame, boolean isBasicType) {
        this.context = context;
        // A null type becomes empty so that the type lookups and comparisons in applyMessage never
        // run with a null.
        this.type = type == null ? "" : type;
        this.frame = frame;
        this.isBasicType = isBasicType;
    }

    void applyMessage(JSONObject message) throws JSONException {
        notificationId = message.optInt(QgConstants.notificationIdKey);
        String channelId = message.optString("channelId", "oau");
        // Notification channels exist from Android O on; older builders take no channel id, so
        // there the message's channelId is ignored.
        builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(smallIcon())
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("message"))
                .setAutoCancel(true)
                .setOnlyAlertOnce(frame != null && !isBasicType)
                .setContentIntent(broadcast("notification_clicked", message.optString(QgConstants.deepLinkKey, null), message))
                .setDeleteIntent(pending(new Intent(context, NotificationIntentProcessor.class)
                        .setAction("notification_deleted").putExtra(QgConstants.notificationIdKey, NOTIFICATION_ID)));

        // An absent flag counts as true, so only a message that says false loses its images.
        boolean images = message.optBoolean("isCompatibleNetworkType", true);
        Bitmap picture = frame;
        // Falls back from imageUrl to iconImage, then to an empty string that bitmap() treats as
        // no image.
        String iconUrl = message.optString("imageUrl", message.optString("iconImage", ""));
        // an animation frame's image comes before the message's big image
        String pictureUrl = message.optString("contentImageUrl", message.optString("bigImageUrl", ""));

        // optJSONArray is null when the value under type is not an array, such as the dynamic and
        // GIF objects, so only array types add Prev and Next.
        JSONArray cards = message.optJSONArray(type);
        if (cards != null && cards.length() > 0) {
            // carousel or slider: the entry's first card is the one shown
            JSONObject card = cards.getJSONObject(0);
            builder.setContentTitle(card.optString("title", message.optString("title")));
            builder.setContentText(card.optString("message", message.optString("message")));
            // The card's image replaces contentImageUrl or bigImageUrl only when the card has one.
            pictureUrl = card.optString("image", pictureUrl);
            // pos defaults to 0, giving prev?pos=-1 and next?pos=1; with pos 3 the links are
            // prev?pos=2 and next?pos=4, both sent with the message's payload.
            int pos = message.optInt("pos");
            builder.addAction(action("Prev", "notification_browsed", "notify://prev?pos=" + (pos - 1), message));
            String next = NotificationJobIntentService.isFirstCarouselItem ? "Next \u203a" : "Next";
            builder.addAction(action(next, "notification_browsed", "notify://next?pos=" + (pos + 1), message));
        }

        if ("dynamic".equalsIgnoreCase(type)) {
            // the template's screen std, from cs when present, else from screens
            JSONObject template = message.getJSONObject(type);
            // A template with neither array throws JSONException, which leaves applyMessage with
            // the builder already set but no style applied.
            JSONArray screens = template.has("cs") ? template.getJSONArray("cs") : template.getJSONArray("screens");
            // std defaults to 0, the first screen; views and values must both be present or this
            // throws too.
            String url = screenImageUrl(screens.getString(template.optInt("std")), template.getJSONObject("views"), template.getJSONObject("values"));
            if (url != null) {
                pictureUrl = url;
            }
        }

        if ("gif".equalsIgnoreCase(type) || "internalGif".equalsIgnoreCase(type)) {
            JSONObject gif = message.optJSONObject(type);
            JSONArray frames = gif == null ? null : gif.optJSONArray("images");
            // Only plain gif shows frame 0 as the picture; internalGif keeps the picture URL found
            // above.
            if ("gif".equalsIgnoreCase(type) && frames != null && frames.length() > 0) {
                pictureUrl = frames.getString(0);
            }
            // This toggle has no action and no notification id; it carries the type and the whole
            // message as a JSON string, and the button reads Play for gif and Pause for
            // internalGif.
            Intent toggle = new Intent(context, NotificationIntentProcessor.class);
            toggle.putExtra("type", type);
            toggle.putExtra("message", message.toString());
            builder.addAction(new Notification.Action.Builder(0, "gif".equalsIgnoreCase(type) ? "Play" : "Pause",
                    pending(toggle)).build());
        }

        // on a network the message is not meant for, only its text is shown
        if (images) {
            // The large icon is loaded whenever images are allowed, even when a frame supplies the
            // picture.
            Bitmap icon = bitmap(iconUrl);
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            if (picture == null) {
                picture = bitmap(pictureUrl);
            }
        }
        // With images off, no URL, or a failed fetch, the big text style shows the message text
        // instead.
        if (images && picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(message.optString("message")));
        }
    }

    /**
     * One button per entry of the message's "actions": text, actionId, deepLink, and the flags
     * shareEmail, sharePhoneNumber, copyCode (with their persistent forms) and poll.
     */
    void applyActions(JSONObject message) throws JSONException {
        // Returns without effect before applyMessage has made a builder.
        JSONArray actions = message.optJSONArray("actions");
        if (actions == null || builder == null) {
            return;
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject json = actions.getJSONObject(i);
            // The deep link comes only from the action; the payload comes from the action when it
            // has its own, otherwise from the message.
            Intent intent = intent("actionClicked", json.optString(QgConstants.deepLinkKey, null),
                    json.has(QgConstants.qgPayloadKey) ? json : message);
            // Without an actionId the entry's index is used, so the third entry sends "2".
            intent.putExtra("actionId", json.optString("actionId", String.valueOf(i)));
            // Only flags that are present and true are added; a false flag is left out rather than
            // put as false.
            for (String flag : new String[]{"shareEmail", "shareEmailPersistent", "sharePhoneNumber", "copyCode", "copyPersistent", "poll"}) {
                if (json.optBoolean(flag, false)) {
                    intent.putExtra(flag, true);
                }
            }
            builder.addAction(new Notification.Action.Builder(0, json.optString("text"), pending(intent)).build());
        }
    }

    void show() {
        if (builder == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // build() runs on each call, so calling show again reposts the current builder under the
        // same id.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private Notification.Action action(String title, String action, String deepLink, JSONObject message) throws JSONException {
        return new Notification.Action.Builder(0, title, broadcast(action, deepLink, message)).build();
    }

    private PendingIntent broadcast(String action, String deepLink, JSONObject message) throws JSONException {
        return pending(intent(action, deepLink, message));
    }

    /**
     * The intent names NotificationIntentProcessor explicitly; the payload goes in as a Bundle
     * converted from the qgPayload object.
     */
    private Intent intent(String action, String deepLink, JSONObject payloadSource) throws JSONException {
        Intent intent = new Intent(context, NotificationIntentProcessor.class);
        intent.setAction(action);
        intent.putExtra(QgConstants.notificationIdKey, notificationId);
        if (deepLink != null && !deepLink.isEmpty()) {
            intent.putExtra(QgConstants.deepLinkKey, deepLink);
        }
        JSONObject payload = payloadSource.optJSONObject(QgConstants.qgPayloadKey);
        if (payload != null) {
            intent.putExtra(QgConstants.qgPayloadKey, Utility.jsonToBundle(payload));
        }
        return intent;
    }

    /**
     * A fresh request code per call keeps PendingIntents with the same action apart, since extras
     * do not count when the system matches them and FLAG_UPDATE_CURRENT would otherwise overwrite
     * one button's extras with another's.
     */
    private PendingIntent pending(Intent intent) {
        int code;
        synchronized (NotificationRenderer.class) {
            code = ++requestCode;
        }
        // FLAG_IMMUTABLE states the mutability that apps targeting Android 12 or later must give.
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The cached image for url, fetched first when it is not cached yet; null when it can't be had.
     */
    private Bitmap bitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // A failed download is only logged; loadBitmap then returns whatever is cached, null when
        // nothing is.
        try {
            // loadImage skips URLs already cached, so repeated states of one message reuse the
            // stored file.
            ImageLoader.loadImage(context, url);
        } catch (IOException e) {
            Utility.logFormatted(LogLevel.DEBUG, "NotificationRenderer", "Exception in loading image: %s", e);
        }
        return ImageLoader.loadBitmap(context, url, null);
    }

    /**
     * The URL of a dynamic template screen's image, found as
     * NotificationJobIntentService.downloadScreenImages finds the images it loads; null when none.
     */
    private static String screenImageUrl(String screen, JSONObject views, JSONObject values) throws JSONException {
        // Drops the screen's first character and splits the rest on v: "v3v7" becomes "3v7", then
        // 3 and 7, looked up as views v3 and v7 in that order.
        for (String view : screen.substring(1).split("v")) {
            String[] v = views.getString("v" + view).split("_");
            // Views whose sixth underscore field is t are skipped; any other view names a key of
            // values in its ninth field.
            if (!"t".equalsIgnoreCase(v[5])) {
                String[] val = values.getString(v[8]).split("_");
                // That value is itself underscore-separated and the token after "url" is the key
                // holding the URL, so "a_url_k1" yields values["k1"]; the first view in order that
                // has one wins.
                int index = Arrays.asList(val).indexOf("url");
                if (index != -1) {
                    return values.getString(val[index + 1]);
                }
            }
        }
        return null;
    }

    private int smallIcon() {
        // getIdentifier returns 0 when the app has no drawable of that name, and then the app's
        // own icon, or failing that a platform icon, is used.
        int icon = context.getResources().getIdentifier("qg_notification_icon", "drawable", context.getPackageName());
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }
        return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
    }
}
