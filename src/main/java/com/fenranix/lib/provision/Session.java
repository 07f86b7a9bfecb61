package com.fenranix.lib.provision;

import java.util.ArrayList;

// 登入相關的
public class Session {

    public enum LoginType {
        ICAN_USER, FACEBOOK_USER, GUEST, NOT_LOGIN
    };

    public static void setLogin(String name, LoginType type, String nickName) {
        userName = name;
        loginType = type;
        displayName = nickName;
    }

    public static void setListener(OnCreateExtra.PaymentProvider listener) {
        Session.listener = listener;
    }

    public static void setReady(boolean p) {
        ready = p;
    }

    public static void setPending(boolean p) {
        pending = p;
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }

    public static void setRefreshToken(String token) {
        refreshToken = token;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isPending() {
        return pending;
    }

    /**
     * Throws rather than returning null, so callers must handle the missing-token case before a
     * token has been set.
     */
    public static String getAuthToken() throws SdkException {
        if (Session.authToken == null) {
            throw new SdkException();
        }
        return Session.authToken;
    }

    /**
     * Same contract as getAuthToken, but signals a missing refresh token with Md5Exception.
     */
    public static String getRefreshToken() throws Md5Exception {
        if (Session.refreshToken == null) {
            throw new Md5Exception();
        }
        return Session.refreshToken;
    }

    public static void setSessionKey(String key) {
        Session.sessionKey = key;
    }

    public static String getSessionKey() {
        return Session.sessionKey;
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
     * Returns the live list, not a copy; changes by the caller show up for every later reader.
     */
    public static ArrayList<String> getEntries() {
        return entries;
    }

    public static OnCreateExtra.PaymentProvider getListener() {
        return Session.listener;
    }

    /**
     * Both a user name and the matching type are required, so a type set with a null name counts
     * as no login.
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

    private static String refreshToken;
    private static String authToken;
    private static String userName;
    private static LoginType loginType;
    private static String displayName;
    private static String sessionKey;
    private static String extraInfo;
    private static boolean ready;
    private static boolean pending;
    private static OnCreateExtra.PaymentProvider listener;
    private static ArrayList<String> entries = new ArrayList<String>();
}
