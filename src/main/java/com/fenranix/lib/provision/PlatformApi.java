/*
 * Builds and sends the SDK's signed REST requests: login, registration and binding, password
 * change, validation, products, charge records, the payment list, purchase verification and
 * payment-step reports. Most methods fill a map with game_id from Session, platform 'G' and a
 * millisecond time, add their own fields, get a digest from signParams and store it as 'verify',
 * then hand the map to BaseMethod.sendAsyncHttpRequest with a URL from buildUrl. The three base
 * URLs are mutable statics shared by every call. The report methods all go through
 * sendPaymentStep, which sends nothing until Session is ready.
 */
package com.fenranix.lib.provision;

import android.net.Uri;
import android.util.Log;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Platform api : sdk rest api.
 */
public class PlatformApi {

    /**
     * Prefix for every buildUrl request; read at send time, so setUrls affects only later calls.
     */
    private static String baseUrl = "https://api.game-platform.example/mobile/";
    /**
     * Read only by buildSupportUrl.
     */
    private static String supportUrl = "https://kf.game-platform.example/mobile/";
    /**
     * Used as is by fetchPaymentList, with no trailing slash added.
     */
    private static String paymentListUrl = "https://passport.game-platform.example/payment/mobile/PaymentList/";

    /** Points the SDK at other servers, e.g. a test's stand-in; the defaults are the platform's. */
    public static void setUrls(String base, String support, String paymentList) {
        // Values are stored unchecked; a null would be concatenated as the text "null" into later
        // URLs.
        baseUrl = base;
        supportUrl = support;
        paymentListUrl = paymentList;
    }

    /**
     * Request codes run 1000 to 1006; the _PERMISSION and _REJECT strings below follow the same
     * seven names.
     */
    public static int REQUEST_LANDING = 1000;
    public static int REQUEST_LOGIN_ACCOUNT = 1001;
    public static int REQUEST_LOGIN_ACCOUNT_CALLBACK = 1002;
    public static int REQUEST_LOGIN_FACEBOOK = 1003;
    public static int REQUEST_LOGIN_GUEST = 1004;
    public static int REQUEST_REGBIND_REGISTER = 1005;
    public static int REQUEST_REGBIND_BIND = 1006;

    public static String LANDING_PERMISSION = "sdkuser_landing_permission";
    public static String LOGIN_ACCOUNT_PERMISSION = "sdkuser_login_account_permission";
    public static String LOGIN_ACCOUNT_CALLBACK_PERMISSION = "sdkuser_login_account_callback_permission";
    public static String LOGIN_FACEBOOK_PERMISSION = "sdkuser_login_facebook_permission";
    public static String LOGIN_GUEST_PERMISSION = "sdkuser_login_guest_permission";
    public static String REGBIND_REGISTER_PERMISSION = "sdkuser_regbind_register_permission";
    public static String REGBIND_BIND_PERMISSION = "sdkuser_regbind_bind_permission";

    public static String LANDING_REJECT = "sdkuser_landing_reject";
    public static String LOGIN_ACCOUNT_REJECT = "sdkuser_login_account_reject";
    public static String LOGIN_ACCOUNT_CALLBACK_REJECT = "sdkuser_login_account_callback_reject";
    public static String LOGIN_FACEBOOK_REJECT = "sdkuser_login_facebook_reject";
    public static String LOGIN_GUEST_REJECT = "sdkuser_login_guest_reject";
    public static String REGBIND_REGISTER_REJECT = "sdkuser_regbind_register_reject";
    public static String REGBIND_BIND_REJECT = "sdkuser_regbind_bind_reject";

    /**
     * Parses the text a callback holds under 'info', as listenFor and verifyPurchase store it;
     * invalid JSON is logged and gives null, so callers must check for null.
     */
    public static JSONObject parseInfo(Map<String, String> info) {
        try {
            return new JSONObject(info.get("info"));
        } catch (JSONException ex) {
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
            return null;
        }
    }

    /*** 登入 ***/

    public static void loginGuest() {

        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // Guest login is keyed to the device: android_id plus the advertising id, which is
            // sent both as advertising_id and as uuid.
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("uuid", getAdvertisingId());

            // Milliseconds since the epoch as a decimal string; buildSupportUrl is the one method
            // here that sends seconds instead.
            params.put("time", String.valueOf(new Date().getTime()));

            // Signed after every field is in, so all of them are covered; verify itself is added
            // afterwards and is not part of the digest.
            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            // A failure while building is only logged; the request below still goes out with
            // whatever fields were set by then.
            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/login"), params, "api_sdkuser_login_guest", null);
    }


    /**
     * Shared by queryFuncStatus (function 1) and queryPaymentStatus (function 2); the account
     * always comes from the Session user, not from a parameter.
     */
    private static void requestFuncStatus(int func, ApiCallBack callback) {

        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", Session.getUserName());

            params.put("function", func + "");
            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("SdkPlatform/FuncStatus"), params, "api_sdkplatform_funcStatus", callback);
    }

    /**
     * The report methods map to steps: 1 reportProductList, 2 reportPayFor, 3 reportOwnedSkus, 4
     * reportConsume, 5 reportConsumeResult, 6 reportVerify, 7 reportVerifyResult. extra becomes
     * the 'info' field. While Session is not ready, nothing is sent and any callback never runs.
     */
    private static void sendPaymentStep(int step, String extra, ApiCallBack callback) {
        if (!Session.isReady())
            return;

        Map<String, Object> params = new HashMap<String, Object>();
        try {


            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", Session.getUserName());

            params.put("time", String.valueOf(new Date().getTime()));
            params.put("steps", step + "");
            params.put("info", extra);

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("SdkPlatform/PaymentStep"), params, null, callback);

    }

    public static void queryFuncStatus(ApiCallBack callback) {
        requestFuncStatus(1, callback);
    }

    /**
     * 回報執行 Consume 結果
     */
    public static void reportConsumeResult(String paymentStep, String errorMsg) {
        // For example, reportConsumeResult("A", "B") sends step 5 with info "consume A result: B".
        sendPaymentStep(5, "consume " + paymentStep + " result: " + errorMsg, null);
    }

    /**
     * 回報執行 Consume 狀態
     */
    public static void reportConsume(String status) {
        sendPaymentStep(4, "consume: " + status, null);
    }

    /**
     * Unlike requestFuncStatus, the account comes from the caller, not from Session.
     */
    public static void queryChargeRecords(String account, ApiCallBack callback) {


        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("SdkPlatform/ChargeRecords"), params, "api_sdkplatform_record", callback);
    }

    /**
     * 回報執行  Payment 結果
     */
    public static void reportPayFor(String paymentStep, String errorMsg) {
        // For example, reportPayFor("A", "B") sends step 2 with info "payFor:A ; status:B".
        sendPaymentStep(2, "payFor:" + paymentStep + " ; status:" + errorMsg, null);
    }

    public static void loginAccount(String account, String password) {
        loginAccount(account, password, null);
    }

    /**
     * Posts to the same sdkUser/login path as loginGuest and loginFacebook, with account and
     * password in place of a uuid or Facebook token.
     */
    public static void loginAccount(String account, String password, ApiCallBack callback) {

        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);
            params.put("password", password);

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/login"), params, "api_sdkuser_login_account", callback);
    }

    /**
     * 回報執行  Verify 結果
     */
    public static void reportVerifyResult(String paymentStep, String errorMsg) {
        sendPaymentStep(7, "verify " + paymentStep + " result: " + errorMsg, null);
    }

    /**
     * The current password goes under 'password' and the new one under 'new_password'; both are
     * part of the signed string.
     */
    public static void changePassword(String account,
                                      String oldPassword, String newPassword,
                                      ApiCallBack callback) {

        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);
            params.put("password", oldPassword);
            params.put("new_password", newPassword);

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/ChangePwd"), params, "api_sdkuser_changePwd", callback);
    }

    public static void fetchPaymentList(String account,
                                        String toAccount,
                                        String paymentMethod,
                                        String serverId,
                                        String productId) {
        // Passes isGlobalTRY=true, so no 'standalone' field is sent; paymentMethod becomes the
        // 'network' field.
        fetchPaymentList(account, toAccount, paymentMethod, serverId, productId, true);
    }

    /**
     * 回報執行 Verify 狀態
     */
    public static void reportVerify(String status) {
        sendPaymentStep(6, "verify: " + status, null);
    }

    public static void verifyPurchase(String account,
                                      String toAccount,
                                      String serverId,
                                      String purchaseData,
                                      String signature,

                                      String productId) {
        // Passes a null callback, so the verified result is fired as the api_sdkpayment_verify
        // notification instead.
        verifyPurchase(account, toAccount, serverId, purchaseData, signature, productId, null);
    }

    /**
     * Signs only game_id, platform, the given account and time.
     */
    public static void queryValidationStatus(String account, ApiCallBack callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");
            params.put("account", account);
            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/ValidationStatus"), params, "api_sdkuser_validationStatus", callback);
    }

    /**
     * Passes no callback to the sender, as loginGuest, registerAccount, bindAccount, createRole
     * and fetchPaymentList also do.
     */
    public static void loginFacebook(String fb_token, String fb_id) {

        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("fb_token", fb_token);
            params.put("fb_id", fb_id);

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/login"), params, "api_sdkuser_login_facebook", null);

    }

    public static void queryProducts(String account, String productId, ApiCallBack callback) {


        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);

            // When productId is null, product_id is left out rather than sent empty; the
            // two-argument overload relies on this.
            if (productId != null)
                params.put("product_id", productId);
            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("SdkPlatform/ProductLists"), params, "api_sdkplatform_product", callback);
    }

    public static void queryProducts(String account, ApiCallBack callback) {
        queryProducts(account, null, callback);
    }

    public static void registerAccount(String account, String password) {


        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);
            params.put("password", password);

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/regbind"), params, "api_sdkuser_regbind_register", null);
    }

    /**
     * 回報 InAppBilling 項目
     */
    public static void reportOwnedSkus() {
        String inAppBillingChargeId = "";
        // Requires BaseMethod.getInAppBilling() to be non-null. Owned SKUs are joined with commas,
        // e.g. a and b give "a,b"; a null or empty list sends step 3 with an empty string.
        if (BaseMethod.getInAppBilling().getOwnedSkus() != null) {
            for (int i = 0; i < BaseMethod.getInAppBilling().getOwnedSkus().size(); i++) {
                if (inAppBillingChargeId.length() > 0)
                    inAppBillingChargeId += ",";
                inAppBillingChargeId += BaseMethod.getInAppBilling().getOwnedSkus().get(i);
            }
        }
        sendPaymentStep(3, inAppBillingChargeId, null);
    }

    /**
     * Same sdkUser/regbind path as registerAccount; the only added field is uuid, set to the
     * advertising id as in loginGuest.
     */
    public static void bindAccount(String account, String password) {


        Map<String, Object> params = new HashMap<String, Object>();

        try {
            params.put("android_id", BaseMethod.getAndroidId());
            params.put("advertising_id", getAdvertisingId());

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);
            params.put("password", password);
            params.put("uuid", getAdvertisingId());

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/regbind"), params, "api_sdkuser_regbind_bind", null);
    }

    /**
     * Maps a null advertising id to an empty string, so the signed string carries an empty value
     * rather than the text "null".
     */
    private static String getAdvertisingId() {
        String advertisingId = BaseMethod.advertisingId;
        if (advertisingId == null)
            advertisingId = "";
        return advertisingId;
    }

    public static void fetchPaymentList(String account,
                                        String toAccount,
                                        String network,
                                        String serverId,

                                        String product_id,

                                        boolean isGlobalTRY) {


        Map<String, Object> params = new HashMap<String, Object>();

        try {
            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("network", network);
            params.put("account", account);


            // standalone=1 is sent only when isGlobalTRY is false.
            if (!isGlobalTRY) {
                params.put("standalone", "1"); // 單機版
            }

            // A null server id is sent as "0", as in createRole, while verifyPurchase omits sid
            // instead.
            if (serverId == null) serverId = "0";
            params.put("sid", serverId);

            params.put("time", String.valueOf(new Date().getTime()));

            // product_id is always put, even when null; a null is signed as the text "null".
            params.put("product_id", product_id);

            if (toAccount != null)
                params.put("to_account", toAccount);

            // GameProxy.extra is a static also read by verifyPurchase; its value at call time is
            // what gets sent.
            if (GameProxy.extra != null)
                params.put("extra", GameProxy.extra);

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // Goes straight to paymentListUrl instead of through buildUrl.
        String url = paymentListUrl;
        // send request


        BaseMethod.sendAsyncHttpRequest(1,
                url, params, "api_paymentlist", null);
    }

    public static void createRole(String account, String serverId) {


        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);

            if (serverId == null) serverId = "0";
            params.put("sid", serverId);

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/create"), params, "api_sdkuser_create", null);
    }

    public static void verifyPurchase(String account,
                                      String toAccount,
                                      String serverId,
                                      final String purchaseData,
                                      final String signature,

                                      final String productId,
                                      final ApiCallBack callback) {


        Map<String, Object> params = new HashMap<String, Object>();
        try {

            // The purchase is stored locally before the request is built and removed only when the
            // server answers status "0"; any other status, or an unparseable reply, leaves it
            // stored.
            AccountStore.getInstance(BaseMethod.getContext()).savePurchase(toAccount, serverId, productId, GameProxy.extra, purchaseData, signature);

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            if (account != null)
                params.put("account", account);

            if (toAccount != null)
                params.put("to_account", toAccount);

            params.put("inapp_purchase_data", purchaseData);
            params.put("inapp_data_signature", signature);

            if (serverId != null)
                params.put("sid", serverId);


            params.put("time", String.valueOf(new Date().getTime()));

            if (productId != null)
                params.put("product_id", productId);


            if (GameProxy.extra != null)
                params.put("extra", GameProxy.extra);

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkPayment/verify"), params, "api_sdkpayment_verify", new ApiCallBack() {
                    @Override
                    public void run() {
                        // The reply is parsed here; if it is not JSON, only a stack trace is
                        // printed and neither the caller's callback nor the notification fires.
                        String info = getInfo().get("info");
                        try {
                            JSONObject jObj = new JSONObject(info);

                            String status = jObj.optString("status");
                            if (status.equals("0")) { // 儲值成功
                                AccountStore.getInstance(BaseMethod.getContext()).removePurchase(purchaseData, signature);
                            }
                            // A caller's callback gets the raw reply under 'info'; without one,
                            // the same text is fired as the api_sdkpayment_verify notification.
                            if (callback != null) {
                                callback.getInfo().put("info", info);
                                callback.run();
                            } else
                                BaseMethod.fireNotification("api_sdkpayment_verify", info);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    public static void checkValidateCode(String account,
                                         String mobile,
                                         String country,
                                         boolean isUnbind,
                                         String code,
                                         ApiCallBack callback) {


        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);

            // Unlike validateAccount, country is sent even when mobile is empty; unbind is sent as
            // "1" only when true and is left out otherwise.
            if (mobile != null && mobile.length() > 0) {
                params.put("mobile", mobile);
            }
            params.put("country", country);

            if (isUnbind) {
                params.put("unbind", "1");
            }


            params.put("code", code);
            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/CheckValidate"), params, "api_sdkuser_checkValidate", callback);
    }

    /**
     * For example, buildUrl("sdkUser/login") gives baseUrl followed by "sdkUser/login/".
     */
    private static String buildUrl(String subUrl) {
        return baseUrl + subUrl + "/";
    }

    /**
     * 支援使用者認證功能
     *
     * @param account  使用者帳號
     * @param mobile   使用者電話號碼
     * @param country  使用者國家
     * @param isUnbind 是否解除綁定
     * @param email    使用者 email
     * @param callback
     */

    public static void validateAccount(String account,
                                       String mobile,
                                       String country,
                                       boolean isUnbind,
                                       String email,
                                       ApiCallBack callback) {


        Map<String, Object> params = new HashMap<String, Object>();
        try {

            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", account);

            // country is sent only together with a non-empty mobile, and email only when
            // non-empty, so one call can carry either, both or neither.
            if (mobile != null && mobile.length() > 0) {
                params.put("mobile", mobile);        // 當需要驗證電話號碼 request 需要帶入此欄位
                params.put("country", country);
            }


            if (isUnbind) {
                params.put("unbind", "1");
            }

            if (email != null && email.length() > 0) {
                params.put("email", email);        // 當需要驗證 email request 需要帶入此欄位
            }

            params.put("time", String.valueOf(new Date().getTime()));

            String verify = signParams(params);
            params.put("verify", verify);
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        // send request
        BaseMethod.sendAsyncHttpRequest(1,
                buildUrl("sdkUser/DoValidation"), params, "api_sdkuser_doValidation", callback);
    }

    public static void reportProductList() {

        String func = "";
        // Session entries are joined by commas and sent as step 1, e.g. entries x and y give
        // "x,y".
        for (int i = 0; i < Session.getEntries().size(); i++) {

            if (func.length() > 0) func += ",";
            func += Session.getEntries().get(i);
        }
        sendPaymentStep(1, func, null);
    }

    /**
     * Returns a GET URL for the support site whose query carries the same signed fields, so the
     * server can recompute verify. If building fails partway, the returned URL may hold only some
     * fields, or only the base and '?'.
     */
    public static String buildSupportUrl() {

        String url = supportUrl + "?";

        Map<String, Object> params = new HashMap<String, Object>();
        try {


            params.put("game_id", Session.getGameId());
            params.put("platform", "G");

            params.put("account", Session.getUserName());

            params.put("sid", Session.getServerId());

            // Keeps the first ten digits of the millisecond time; for a 13-digit value that is
            // whole seconds, e.g. 1234567890123 becomes 1234567890. The same string is both signed
            // and sent.
            String time = String.valueOf(new Date().getTime()).substring(0, 10);

            params.put("time", time);
            String verify = signParams(params);
            params.put("verify", verify);

            // Values are URL-encoded only in the query; the digest was taken over the raw values.
            url += "game_id=" + Uri.encode(Session.getGameId());
            url += "&account=" + Uri.encode(Session.getUserName());
            url += "&sid=" + Uri.encode(Session.getServerId());
            url += "&platform=G";
            url += "&time=" + time;
            url += "&verify=" + verify;
        } catch (SdkException ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }

        return url;
    }

    /**
     * Sorts keys in String order, joins them as key=value with '&', and appends the game key with
     * no separator before hashing. For example, {time=5, game_id=7, platform=G} becomes
     * "game_id=7&platform=G&time=5" followed by the key. StringBuffer.append writes a null value
     * as "null". If md5 throws, this returns null and the caller stores that null as verify.
     */
    private static String signParams(Map<String, Object> params) {
        // real sign string
        String encoded = null;

        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < keys.size(); i++) {
            if (buf.length() > 0) buf.append("&");
            buf.append(keys.get(i));
            buf.append("=");
            buf.append(params.get(keys.get(i)));
        }
        try {

            encoded = BaseMethod.md5(buf.append(Session.getGameKey()).toString());
        } catch (Md5Exception ex) {
            // pass through
            ex.printStackTrace();

            Log.e("provision", ex.getMessage(), ex);
        }
        return encoded;
    }


    /**
     * 查詢 platform api server payment 功能狀態
     */
    public static void queryPaymentStatus(ApiCallBack callback) {
        // Same request as queryFuncStatus, with function 2 instead of 1.
        requestFuncStatus(2, callback);
    }

}
