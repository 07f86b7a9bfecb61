/*
 * Connects a Cocos2d-x Lua game to a platform SDK reached through GameProxy and BaseMethod, and to
 * AppsFlyer analytics. Lua calls the static methods, often with JSON strings that parseParams
 * turns into Bundles of string values. Results go back to Lua function ids as JSON objects through
 * callLuaFunctionWithString. setActivity has to run first, because most methods use the stored
 * activity, and initSDK has to run before login because it registers the listeners that deliver
 * login results to the callback stored by sdkLogin. All state lives in static fields that every
 * call shares.
 */
package com.meldelia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.meldelia.lua.Cocos2dxLuaJavaBridgeEx;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.syleza.sdk.QG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxVideoView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouAiSDKHelper {

    /**
     * The one activity used by every call. It stays null until setActivity runs, so methods that
     * dereference it throw NullPointerException before then.
     */
    private static Activity activity = null;
    /**
     * Lua function id that the afterLogout listener runs. A value of 0 means none is registered,
     * and the listener then skips the call.
     */
    private static int switchCallBack = 0;
    private static Boolean isInit = false;
    /**
     * Lua function id stored by sdkLogin. onLoginSuccess and onLoginFailed both report to it.
     */
    private static int loginCallBack = 0;
    private static Boolean isSwitching = false;

    /**
     * Prefix for product ids. initSDK appends a two-digit index to it.
     */
    private static String produceId = "com.fenranix.rise.item";
    /**
     * Number of product ids that initSDK builds. It is parsed with Integer.valueOf, so a
     * non-numeric value throws NumberFormatException.
     */
    private static String m_count = "17";
    private static String m_gameId = "YOUR_GAME_ID";
    private static String m_gameKey = "YOUR_GAME_KEY";
    private static String m_publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhlJBzSgZuoh5LR4MqYhXNID1jBJK0Ina4g671o7AxV9WMft/CA9iM87eVdbnd7OYkREzsH8QWIXbqZp1RHyYZzhym0eLDfWtaxuyA9vLOpRX5khJSTO40GFQ6je+Fu//qMDBUiV3xEEz8mhRpstDjvM8nahv8XSeni9Inbx3WC7aa6TWziuPhXmfYz2eusGaJrtc/OhmU1yE3eRg4f822Ai3F2IEkysWmnoHYfEjvfiUvmjLpniCzehHwPEH4xZDr2FeTViDFkzYZGvVpz08WRx0nVYw5WmOEsb7ruR5qO4oVl6LQe6kdpLpmJVAyzAEzT0LKpVS5y3xBEBTKKNxPQIDAQAB";

    /**
     * Set by submitRoleData from the lowercase "serverid" key and used by openChannelCenter.
     */
    private static String serverId;
    /**
     * Account taken from the decrypted login session. sdkPay uses it in its session string and as
     * both user arguments for payment.
     */
    private static String account;

    private static QG qg;
    /**
     * Push token from setFCMToken, which onLoginSuccess sends to Lua as "xingeToken". It is an
     * empty string until set.
     */
    private static String pushToken = "";
    /**
     * True after a guest login, which makes sdkPay open binding instead of payment. The account,
     * Facebook, register, bind and logout events clear it.
     */
    private static boolean isGuest;

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Flattens the top-level keys of a JSON object into a Bundle. Each value is read with
     * getString, so numbers and booleans are stored in their string form. Returns null when the
     * text is not valid JSON.
     */
    private static Bundle parseParams(String params) {
        try {
            JSONObject json = new JSONObject(params);
            Bundle bundle = new Bundle();
            JSONArray names = json.names();
            int j = names.length();
            for (int i = 0; i < j; i++) {
                String name = names.getString(i);
                String value = json.getString(name);
                bundle.putString(name, value);
            }
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the map into a JSONObject and passes it to the Lua function id. When isOnMainThread
     * is true the call is queued on the GL thread; otherwise it is made directly. Every caller in
     * this class passes true.
     */
    private static void callLuaFunctionWithString(int functionid,
            HashMap<String, String> hashmap, boolean isOnMainThread) {
        JSONObject json = new JSONObject();
        Iterator<Map.Entry<String, String>> iter = hashmap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isOnMainThread) {
            Cocos2dxLuaJavaBridgeEx.callLuaFunctionOnGLThread(functionid, json);
        } else {
            Cocos2dxLuaJavaBridgeEx.callLuaFunction(functionid, json);
        }
    }

    /**
     * Lua reads the init state as a string. This always answers "true" and does not read isInit.
     */
    public static String getIsInitSDK() {
        return "true";
    }

    /**
     * Builds the product id list, starts GameProxy with it, registers the SDK event listeners,
     * then initializes AppsFlyer and QG. It needs the activity to be set already. With a count of
     * 17, the ids run from the prefix plus "01" through "09", then "10" through "17".
     */
    public static void initSDK() {
        ArrayList skuIds = new ArrayList();
        int skuCount = Integer.valueOf(m_count).intValue();
        for (int i = 1; i <= skuCount; i++) {
            // Indexes below 10 get a leading zero so every suffix has two digits: 5 becomes "05",
            // and 12 stays "12".
            if (i < 10) {
                skuIds.add(produceId + "0" + i);
            } else {
                skuIds.add(produceId + i);
            }
        }
        for (Object o : skuIds) {
            System.out.println("################### " + o);
        }

        OnCreateExtra extra = new OnCreateExtra();
        extra.setIsShowGooglePlay(true);
        extra.setPaymentChannel(extra.getChannelDefault());

        GameProxy.onCreate(activity, m_gameId, m_gameKey, m_publicKey, skuIds,
                extra);

        // Each login listener closes the SDK UI, records guest status, reads the token from the
        // callback's info map under "info" and passes it to onLoginSuccess.
        BaseMethod.listenReceiver("afterLoginAccount", new ApiCallBack() {
            public void run() {
                isGuest = false;
                GameProxy.close();
                String token = this.info.get("info");
                System.out.println("afterLoginAccount " + token);
                onLoginSuccess(token);
            }
        });
        BaseMethod.listenReceiver("afterLoginFacebook", new ApiCallBack() {
            public void run() {
                isGuest = false;
                GameProxy.close();
                String token = this.info.get("info");
                System.out.println("afterLoginFacebook" + token);
                onLoginSuccess(token);
            }
        });
        // A guest login sets isGuest, so a later sdkPay opens account binding first.
        BaseMethod.listenReceiver("afterLoginGuest", new ApiCallBack() {
            public void run() {
                GameProxy.close();
                isGuest = true;
                String token = this.info.get("info");
                System.out.println("afterLoginAccount " + token);
                onLoginSuccess(token);
            }
        });
        BaseMethod.listenReceiver("afterRegister", new ApiCallBack() {
            public void run() {
                isGuest = false;
                GameProxy.close();
                String token = this.info.get("info");
                onLoginSuccess(token);
            }
        });
        // Binding clears isGuest, so the next sdkPay goes straight to payment.
        BaseMethod.listenReceiver("afterAccountBind", new ApiCallBack() {
            public void run() {
                isGuest = false;
                GameProxy.close();
            }
        });
        BaseMethod.listenReceiver("afterRoleCreateSuccess", new ApiCallBack() {
            public void run() {
            }
        });
        BaseMethod.listenReceiver("afterRoleCreateFailed", new ApiCallBack() {
            public void run() {
            }
        });
        // Purchase results are only printed here; nothing is sent to Lua.
        BaseMethod.listenReceiver("afterPurchase", new ApiCallBack() {
            public void run() {
                GameProxy.close();
                String jsonStr = this.info.get("info");
                System.out.println("jsonStr = " + jsonStr);
            }
        });
        BaseMethod.listenReceiver("afterFailedPurchase", new ApiCallBack() {
            public void run() {
            }
        });
        BaseMethod.listenReceiver("afterCancelPurchase", new ApiCallBack() {
            public void run() {
            }
        });
        BaseMethod.listenReceiver("afterCancelMemberCenterBindAccount",
                new ApiCallBack() {
                    public void run() {
                    }
                });
        BaseMethod.listenReceiver("afterCloseMemberCenter", new ApiCallBack() {
            public void run() {
            }
        });
        // Runs the Lua callback from setLogoutCallback with an empty JSON object. The id is
        // retained again before each call, in the same way the login callback is retained before
        // its calls.
        BaseMethod.listenReceiver("afterLogout", new ApiCallBack() {
            public void run() {
                isGuest = false;
                if (switchCallBack != 0) {
                    HashMap<String, String> Mydata = new HashMap<String, String>();
                    Cocos2dxLuaJavaBridge.retainLuaFunction(switchCallBack);
                    callLuaFunctionWithString(switchCallBack, Mydata, true);
                    isSwitching = false;
                }
            }
        });
        BaseMethod.listenReceiver("afterCloseSDK", new ApiCallBack() {
            public void run() {
            }
        });

        // Every listener method is empty, so attribution results are received but ignored.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(
                    Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };

        // Tracking runs on the application object with TWD as the currency, and IMEI and Android
        // ID collection are turned off.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener,
                activity.getApplication());
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
        AppsFlyerLib.getInstance().setCurrencyCode("TWD");
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);

        QG.initializeSdk(activity.getApplication(),
                "YOUR_QG_APP_ID");
    }

    /**
     * Stores the Lua function id for the afterLogout event and retains it, so it can be called
     * later.
     */
    public static void setLogoutCallback(int logoutCallBack) {
        switchCallBack = logoutCallBack;
        Cocos2dxLuaJavaBridge.retainLuaFunction(switchCallBack);
    }

    /**
     * Only a token set before login is sent, because onLoginSuccess reads pushToken when it builds
     * the Lua result.
     */
    public static void setFCMToken(String token) {
        pushToken = token;
    }

    /**
     * Stores the callback and opens the landing screen on the UI thread. The result arrives later
     * through the login listeners from initSDK. loginCallBack is assigned inside the Runnable, so
     * it is set only once the UI thread runs it.
     */
    public static void sdkLogin(final int loginCallbackluafunc) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loginCallBack = loginCallbackluafunc;
                System.out
                        .println("BBBBBBBBBBBBBBB" + String.valueOf(activity));
                GameProxy.openLandingAct(activity);
            }
        });
    }

    /**
     * Uses the platform default charset, the same one byteArrayToStr uses. A null input gives a
     * null result.
     */
    public static byte[] strToByteArray(String str) {
        if (str == null) {
            return null;
        }
        byte[] byteArray = str.getBytes();
        return byteArray;
    }

    public static String byteArrayToStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        String str = new String(byteArray);
        return str;
    }

    /**
     * Expects JSON that holds "info" and "session". If "info" is missing or null, a toast is shown
     * and the failure path runs. If decryption fails, the failure path also runs with the raw JSON
     * as its message. On success, Lua receives the timestamp, openId, userType and push token.
     */
    public static void onLoginSuccess(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // isNull is true both when the key is absent and when it holds JSON null.
            if (json.isNull("info")) {
                String info = "failed";
                Toast toast = Toast.makeText(activity, info, Toast.LENGTH_LONG);
                toast.show();
                onLoginFailed(jsonStr);
                return;
            }
            String session = json.getString("session");
            String newSession;
            try {
                // The session is decrypted with a fixed key. Any exception from Decrypt ends in
                // onLoginFailed.
                newSession = AES.Decrypt(session, "YOUR_AES_KEY_16B");
            } catch (Exception e) {
                String info = "jsonStr = " + jsonStr;
                Toast toast = Toast
                        .makeText(activity, info, Toast.LENGTH_LONG);
                toast.show();
                onLoginFailed(jsonStr);
                return;
            }
            // The decrypted session is '|'-separated; the second field is the account
            String[] sessionFields = newSession.split("\\|");
            // For a decrypted session of "x|u123|y", account becomes "u123".
            account = sessionFields[1];
            System.out.println("account = " + account);
            AppsFlyerLib.getInstance().setCustomerUserId(account);

            String XgAccessId = "";
            String XgSecretKey = "";
            String XgPushToken = pushToken;

            HashMap<String, String> Mydata = new HashMap<String, String>();
            // Milliseconds since the epoch, sent as a decimal string.
            Mydata.put("timestamp", "" + System.currentTimeMillis());
            Mydata.put("token", "");
            Mydata.put("openId", account);
            // Success sends the fixed "501" from getUserType here, while onLoginFailed sends "0".
            Mydata.put("userType", getUserType());
            Mydata.put("accessId", XgAccessId);
            Mydata.put("secretKey", XgSecretKey);
            Mydata.put("xingeToken", XgPushToken);

            Cocos2dxLuaJavaBridge.retainLuaFunction(loginCallBack);
            callLuaFunctionWithString(loginCallBack, Mydata, true);
        } catch (JSONException e) {
            // A JSON parsing error, including a missing "session" key, also ends in onLoginFailed.
            e.printStackTrace();
            onLoginFailed(jsonStr);
        }
    }

    /**
     * Sends the raw JSON under "msg", with userType "0", to the same Lua callback that success
     * uses.
     */
    public static void onLoginFailed(String jsonStr) {
        HashMap<String, String> Mydata = new HashMap<String, String>();
        Mydata.put("msg", jsonStr);
        Mydata.put("userType", "0");
        Cocos2dxLuaJavaBridge.retainLuaFunction(loginCallBack);
        callLuaFunctionWithString(loginCallBack, Mydata, true);
    }

    public static String getGameChannelId() {
        return "gangaotaisg01";
    }

    /**
     * Reads "openUrl" from the JSON params and opens it with an ACTION_VIEW intent. startActivity
     * throws ActivityNotFoundException if no app handles the URI.
     */
    public static void openBrowser(String params) {
        Bundle bundle = parseParams(params);
        String openUrl = bundle.getString("openUrl");
        Uri uri = Uri.parse(openUrl);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Prints the role fields, then keeps only the lowercase "serverid" and registers the role with
     * GameProxy for that server. The camel-case "serverId" value is only printed.
     */
    public static void submitRoleData(String params) {
        Bundle bundle = parseParams(params);
        System.out.println("roleid:" + bundle.getString("roleid"));
        System.out.println("serverid:" + bundle.getString("serverid"));
        System.out.println("servername:" + bundle.getString("servername"));
        System.out.println("serverId:" + bundle.getString("serverId"));
        System.out.println("rolename:" + bundle.getString("rolename"));
        System.out.println("rolelevel:" + bundle.getString("rolelevel"));
        System.out.println("rolesex:" + bundle.getString("rolesex"));
        System.out.println("rolectime:" + bundle.getString("rolectime"));

        serverId = bundle.getString("serverid");
        GameProxy.createGameRole(activity, serverId);
    }

    /**
     * Sends one event, named by "actionName", to both AppsFlyer and QG, with the remaining keys as
     * string parameters. Values equal to "nil" are dropped:
     * {"actionName":"lvl","level":"5","x":"nil"} gives event "lvl" with only level=5.
     */
    public static void submitActivityData(String params) {
        Bundle bundle = parseParams(params);
        String actionName = bundle.getString("actionName");
        Map<String, Object> eventValue = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.equals("actionName")) {
                continue;
            }
            String val = bundle.getString(key);
            if (!val.equals("nil")) {
                System.out.println(key + "  " + val);
                eventValue.put(key, val);
            }
        }
        AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(),
                actionName, eventValue);
        // A local instance is fetched here. The static qg field is assigned only in onStart.
        QG qg = QG.getInstance(activity
                .getApplicationContext());
        JSONObject eventParameters = new JSONObject(eventValue);
        qg.logEvent(actionName, eventParameters);
    }

    /**
     * A guest is sent to the binding screen, and no payment starts in that case. Otherwise the
     * method builds the session string and opens payment on the UI thread, passing the account for
     * both user arguments, the goodsId and the server id from the params.
     */
    public static void sdkPay(String params) {
        if (isGuest) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    GameProxy.openBindingAct(activity);
                }
            });
        } else {
            Bundle bundle = parseParams(params);
            final String _serverId = bundle.getString("serverid");
            String roleid = bundle.getString("roleid");

            String rolename = bundle.getString("rolename");
            String servername = bundle.getString("servername");
            String rolelevel = bundle.getString("rolelevel");
            String orderid = bundle.getString("orderid");
            String amount = bundle.getString("amount");
            String ratio = bundle.getString("ratio");
            String custom = bundle.getString("custom");

            String goodsId = bundle.getString("goodsId");
            String goodsName = bundle.getString("goodsName");
            // Dash-joined fields: custom "c1", account "u9" and orderid "o7" give "c1-u9-501-o7".
            String session = custom + "-" + account + "-" + getUserType()
                    + "-" + orderid;
            System.out.println("goodsId = " + goodsId + " session = " + session
                    + " account = " + account);

            // The GameProxy screens are opened on the UI thread, because this method may be called
            // from another thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    GameProxy.openPaymentAct(activity, account, account, goodsId,
                            _serverId, session);
                }
            });
        }
    }

    public static Boolean hasChannelCenter() {
        return false;
    }

    /**
     * Uses the serverId from the last submitRoleData call, which is null if that method has not
     * run yet.
     */
    public static void openChannelCenter() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                GameProxy.openMemberCenterAct(activity, serverId);
            }
        });
    }

    public static void openForum() {
    }

    public static void PoolCallFunc(String params) {
    }

    /**
     * The callback id is not stored. The logout result reaches Lua through the afterLogout
     * listener, which calls the function set by setLogoutCallback.
     */
    public static void switchAccount(final int switchAccountCallBack) {
        System.out.println("switchAccount");
        GameProxy.logout();
    }

    public static void showExitDialog(final int exitDialogCallback) {

    }

    public static void exitGame(final int exitGameCallBack) {
    }

    /**
     * Stores the QG instance in the static field and forwards onStart to it.
     */
    public static void onStart() {
        qg = QG.getInstance(activity
                .getApplicationContext());
        qg.onStart();
    }

    public static void onStop() {
    }

    public static void onDestroy() {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onRestart() {
    }

    public static void onNewIntent(Intent intent) {
    }

    /**
     * Forwards activity results to GameProxy, passing the stored activity rather than one from the
     * caller.
     */
    public static void onActivityResult(int requestCode, int responseCode,
            Intent data) {
        GameProxy.onActivityResult(activity, requestCode, responseCode, data);
    }

    /**
     * Fixed user type. It appears in the login result and in the payment session string.
     */
    public static String getUserType() {
        return "501";
    }

    public static String isHasExitDialog() {
        return "false";
    }

    /**
     * Convenience form that adds only an OK button labelled 確定 with no click listener.
     */
    public static AlertDialog newAlertDialog(String title, String message) {
        return newAlertDialog(title, message, null, null, null, null);
    }

    /**
     * Builds and shows a light-themed dialog and returns it, or returns null if building or
     * showing throws. A null positive label falls back to 確定. A negative button is added only when
     * a label is given.
     */
    public static AlertDialog newAlertDialog(String title, String message,
            String positiveBtnName, DialogInterface.OnClickListener positive,
            String negativeBtnName, DialogInterface.OnClickListener negative) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity,
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            // A null title becomes empty, so setTitle always runs.
            if (title == null) {
                title = "";
            }
            if (title != null) {
                alertDialog.setTitle(title);
            }

            if (message != null) {
                alertDialog.setMessage(message);
            }

            if (positiveBtnName != null) {
                alertDialog.setPositiveButton(positiveBtnName, positive);
            } else {
                alertDialog.setPositiveButton("確定", positive);
            }

            if (negativeBtnName != null) {
                alertDialog.setNegativeButton(negativeBtnName, negative);
            }
            dialog = alertDialog.create();
            // Show the dialog unfocusable first so it keeps the activity's system UI flags
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            // Copies the activity's system UI visibility to the dialog's decor view, so modes such
            // as immersive full screen carry over.
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
            // Clearing the flag after show lets the dialog take focus and input again.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return dialog;
    }

    /**
     * Passes the three labels to the static setters on Cocos2dxVideoView.
     */
    public static void setStr(String alertTitleStr, String okStr, String cancelStr) {

        Cocos2dxVideoView.setAlertTitleStr(alertTitleStr);
        Cocos2dxVideoView.setCancelStr(cancelStr);
        Cocos2dxVideoView.setOkStr(okStr);
    }

}
