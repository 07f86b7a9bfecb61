/*
 * Holds process-wide session state in static fields: the logged-in user's name, login type and
 * display name, the game id and key, server id, extra info, readiness and Google Play flags,
 * payment channel, and an ordered list of string entries. Setters overwrite a value and getters
 * return it as stored. Only the game id and key getters refuse a missing value, by throwing. The
 * user-type checks read the name and type that setLogin stores together.
 */
package com.fenranix.lib.provision;

import java.util.ArrayList;

// 登入相關的
public class Session {

    /**
     * The is...User checks below test three of these values; NOT_LOGIN is only ever stored, never
     * tested.
     */
    public enum LoginType {
        ICAN_USER, FACEBOOK_USER, GUEST, NOT_LOGIN
    };

    /**
     * Replaces all three login fields at once; a null name makes every user-type check false
     * whatever type is passed.
     */
    public static void setLogin(String name, LoginType type, String nickName) {
        userName = name;
        loginType = type;
        displayName = nickName;
    }

    public static void setPaymentChannel(OnCreateExtra.PaymentProvider channel) {
        Session.paymentChannel = channel;
    }

    public static void setReady(boolean p) {
        ready = p;
    }

    public static void setShowGooglePlay(boolean show) {
        showGooglePlay = show;
    }

    public static void setGameId(String id) {
        gameId = id;
    }

    public static void setGameKey(String key) {
        gameKey = key;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isShowGooglePlay() {
        return showGooglePlay;
    }

    /**
     * Throws rather than returning null, so callers must handle the missing-id case before an
     * id has been set.
     */
    public static String getGameId() throws SdkException {
        if (Session.gameId == null) {
            throw new SdkException();
        }
        return Session.gameId;
    }

    /**
     * Same contract as getGameId, but signals a missing game key with Md5Exception.
     */
    public static String getGameKey() throws Md5Exception {
        if (Session.gameKey == null) {
            throw new Md5Exception();
        }
        return Session.gameKey;
    }

    public static void setServerId(String id) {
        Session.serverId = id;
    }

    public static String getServerId() {
        return Session.serverId;
    }

    public static void setExtraInfo(String info) {
        Session.extraInfo = info;
    }

    public static String getExtraInfo() {
        return Session.extraInfo;
    }

    public static void addEntry(String entry) {
        entries.add(entry);
    }

    /**
     * Returns the shared list itself, not a copy, so changes made through the result are seen by
     * every later caller.
     */
    public static ArrayList<String> getEntries() {
        return entries;
    }

    public static OnCreateExtra.PaymentProvider getPaymentChannel() {
        return Session.paymentChannel;
    }

    /**
     * Both conditions must hold: a type set together with a null name counts as not logged in.
     */
    public static boolean isIcanUser() {
        return userName != null && loginType == LoginType.ICAN_USER;
    }

    public static boolean isFacebookUser() {
        return userName != null && loginType == LoginType.FACEBOOK_USER;
    }

    public static boolean isGuest() {
        return userName != null && loginType == LoginType.GUEST;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getDisplayName() {
        return displayName;
    }

    /**
     * All fields start as null or false until a setter runs; while gameId or gameKey is still
     * null, its getter throws.
     */
    private static String gameKey;
    private static String gameId;
    private static String userName;
    private static LoginType loginType;
    private static String displayName;
    private static String serverId;
    private static String extraInfo;
    private static boolean ready;
    private static boolean showGooglePlay;
    private static OnCreateExtra.PaymentProvider paymentChannel;
    private static ArrayList<String> entries = new ArrayList<String>();
}
