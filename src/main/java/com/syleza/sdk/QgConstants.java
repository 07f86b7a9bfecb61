/*
 * Holds the string keys, action names, table names and default numbers that the SDK's classes
 * share, so that a value written under one name is read back under the same name elsewhere. For
 * example, QGFcmListenerService sets qgAction on the intents it queues, and QuickReplyActivity
 * reads its payload under qgPayloadKey. Every field is static and none is final, so code in the
 * package can reassign a value at runtime. Only the user-data address comes through a method,
 * userDataUrl(), so that a system property can replace it.
 */
package com.syleza.sdk;

public class QgConstants {
    public static String settingsTag = "SETTINGS";
    public static String developerErrorTag = "DEVELOPER_ERROR";

    static String eventsTableName = "EVENTS";

    static String campaignIdentifierKey = "campaignIdentifier";
    static String gcmIdKey = "gcmId";

    public static String getUserDetailsAction = "get_user_details";
    static String lastGetUserDetailsTimeKey = "lastGetUserDetailsTime";

    public static String displayCorrespondingFrameAction = "displayCorrespondingFrame";
    static String notificationListKey = "notificationList";


    /**
     * Action set on the intents that QGFcmListenerService hands to NotificationJobIntentService.
     */
    public static String qgAction = "QG";
    static String notificationIdKey = "notificationId";
    static String qgPayloadKey = "qgPayload";
    static String deepLinkKey = "deepLink";
    static String resizeImageAction = "resize_image";

    static String qgInAppKey = "qginapp";
    static String errorsKey = "errors";
    static String lastNotificationKey = "lastNotification";
    static String attributionWindowKey = "attributionWindow";
    /**
     * The default attribution window is 3600 seconds, which is one hour.
     */
    static long attributionWindowSeconds = 3600;

    static String lastClickNotificationKey = "lastClickNotification";
    static String clickAttributionWindowKey = "clickAttributionWindow";
    /**
     * The default click attribution window is 86400 seconds, which is 24 hours and so 24 times the
     * attribution window above.
     */
    static long clickAttributionWindowSeconds = 86400;

    static String appIdKey = "appId";
    static String userIdKey = "userId";
    static String maxStoredNotificationsKey = "maxNumStoredNotifications";
    /**
     * Default limit on stored notifications, used when no other limit is given under
     * maxStoredNotificationsKey.
     */
    static long maxStoredNotifications = 20;

    static String qgtsKey = "qgts";
    static String deviceKey = "device";

    static String profilesTable = "profiles";
    static String eventsTable = "events";
    static String userDetailsTable = "user_details";

    static String profileAsStringKey = "profileAsString";
    static String userDetailsAsStringKey = "userDetailsAsString";
    static String eventsAsStringKey = "eventsAsString";

    static String killOnCollapseKey = "killOnCollapse";
    static String killOnDeepLinkClickKey = "killOnDeepLinkClick";

    public static String fetchUserDataAction = "fdfqs";

    static String inAppVersionKey = "lvn";

    static String userDataUrl = "https://users.sdk.example/data";

    /**
     * userDataUrl, unless the system property syleza.userDataUrl names another address.
     */
    static String userDataUrl() {
        // The property is read on every call, so setting it after startup takes effect the next
        // time this method runs.
        return System.getProperty("syleza.userDataUrl", userDataUrl);
    }
    static String aidKey = "aid";
    public static String displayCorrespondingScreenAction = "dcs";
    static String dynamicMessageKey = "dnm";
    static String firstExitPushKey = "fep";
    static String firstLaunchKey = "fal";

    static String dripPushIdKey = "dp";
    static String dripPushMessageKey = "dpm";

    /**
     * Fixed job id of the periodic JobSchedulerService job that queues the fetch; QG schedules it
     * only when no pending job has this id.
     */
    static int fetchJobId = 73635609;

    public static String nextButtonBlinkAction = "socnbb";

    static String gifMessageKey = "bgn";

    public static String restoreGifAction = "dbg";
    public static String ttKey = "tt";
    public static String socmKey = "socm";
}
