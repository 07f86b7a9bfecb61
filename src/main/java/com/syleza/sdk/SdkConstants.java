package com.syleza.sdk;

/**
 * Intent actions NotificationJobIntentService accepts (see NotificationHelper.isKnownAction).
 * SDK_ACTION is both the action and the source of a pushed message; the others are the actions
 * the SDK queues for itself.
 */
public class SdkConstants {
    /**
     * Each action is the QgConstants field itself, so a string that changes there changes here
     * too. The service and the code that queues these actions compare the same values.
     */
    public static final String SDK_ACTION = QgConstants.qgAction;
    /** Fetch of notifications, exit push and in-app campaigns. */
    public static final String FETCH_ACTION = QgConstants.fetchUserDataAction;
    /** Collection of the user details sent on open. */
    public static final String USER_DETAILS_ACTION = QgConstants.getUserDetailsAction;
    /** Blink of a carousel's next button. */
    public static final String BUTTON_BLINK_ACTION = QgConstants.nextButtonBlinkAction;
    /** Jump to another frame of a carousel or slider. */
    public static final String SLIDE_ACTION = QgConstants.displayCorrespondingFrameAction;
    /** Jump to another screen of a dynamic notification. */
    public static final String SCREEN_ACTION = QgConstants.displayCorrespondingScreenAction;
    /** Restore of a GIF notification that was interrupted. */
    public static final String GIF_RESTORE_ACTION = QgConstants.restoreGifAction;
}
