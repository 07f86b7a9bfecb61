// Stand-in for the Cocos2d-x engine's video view: it keeps the texts of the alert it shows over a video.
package org.cocos2dx.lib;

public class Cocos2dxVideoView {

    private static String sAlertTitle;
    private static String sOk;
    private static String sCancel;

    public static void setAlertTitleStr(String title) {
        sAlertTitle = title;
    }

    public static void setOkStr(String ok) {
        sOk = ok;
    }

    public static void setCancelStr(String cancel) {
        sCancel = cancel;
    }

    public static String getAlertTitleStr() {
        return sAlertTitle;
    }

    public static String getOkStr() {
        return sOk;
    }

    public static String getCancelStr() {
        return sCancel;
    }
}
