package com.syleza.sdk;

/**
 * Intent actions NotificationJobIntentService accepts (see NotificationHelper.isKnownAction).
 * SDK_ACTION is both the action and the source of a pushed message; the others are the actions
 * the SDK queues for itself.
 */
public class SdkConstants {
    public static final String SDK_ACTION = QgConstants.qgAction;
    /** Fetch of notifications, exit push and in-app campaigns. */
    public static final String PUSH_ACTION = QgConstants.requestFlagKey;
    /** Collection of the user details sent on open. */
    public static final String OPEN_ACTION = QgConstants.getUserDetailsAction;
    /** Blink of a carousel's next button. */
    public static final String BUTTON_ACTION = QgConstants.socnbbKey;
    /** Jump to another frame of a carousel or slider. */
    public static final String SLIDE_ACTION = QgConstants.displayCorrespondingFrameAction;
    /** Jump to another screen of a dynamic notification. */
    public static final String INBOX_ACTION = QgConstants.dcsKey;
    /** Restore of a GIF notification that was interrupted. */
    public static final String CLOSE_ACTION = QgConstants.dbgKey;
}
