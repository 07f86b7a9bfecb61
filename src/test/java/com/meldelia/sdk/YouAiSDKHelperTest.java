/*
 * Drives the YouAiSDKHelper bridge the way the game's Lua scripts do, and checks what reaches Lua,
 * the platform server, the push event server and AppsFlyer. Each test starts from a fresh platform
 * server, a push server whose URLs go in through system properties, and reset static state in the
 * Lua bridge, AppsFlyer and the SDK. It then sets up a game activity and runs initSDK on it. What
 * Lua would receive is read back as the JSON strings Cocos2dxLuaJavaBridge keeps per function id.
 * Pages the SDK opens are followed through the intents the game activity started. Server answers
 * arrive later, so tests poll with await until the expected call or record shows up.
 */
package com.meldelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenranix.lib.provision.PageJobsBase.await;
import static com.fenranix.lib.provision.SdkTestBase.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.fenranix.lib.provision.BindingAct;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.LandingAct;
import com.fenranix.lib.provision.MemberCenterAct;
import com.fenranix.lib.provision.PageJobsBase;
import com.fenranix.lib.provision.PaymentAct;
import com.fenranix.lib.provision.SdkTestBase;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.account.view.IndexPage;
import com.fenranix.lib.provision.login.LoginView;
import com.fenranix.lib.provision.login.AccountLoginView;
import com.fenranix.lib.provision.login.RegisterView;
import com.fenranix.rise.AppActivity;
import com.syleza.stub.SdkServer;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxVideoView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stand.PlatformServer;

/** The game's calls into the bridge, from the program's own start, as its Lua scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class YouAiSDKHelperTest {
    /**
     * Lua function id passed to sdkLogin; every login outcome, success or failure, is read from
     * the calls made to this id.
     */
    private static final int LOGIN_LUA = 7;
    private PlatformServer platform;
    private SdkServer push;
    private AppActivity game;

    @Before
    public void start() throws Exception {
        // The platform must be running and the SDK pointed at it before anything else starts,
        // since initSDK and the login pages talk to it.
        startPlatform(PlatformServer.SESSION_AES_KEY);
        push = new SdkServer();
        // The push server's URLs go in as system properties, set before resetProcess and initSDK
        // so the push side picks up these addresses.
        System.setProperty("syleza.ingestUrl", push.ingestUrl());
        System.setProperty("syleza.userDataUrl", push.userDataUrl());
        com.syleza.sdk.SdkTestBase.resetProcess();
        Cocos2dxLuaJavaBridge.reset();
        AppsFlyerLib.reset();
        SdkTestBase.resetSdk();
        // initSDK runs only once the game activity exists, and that activity is the one whose
        // started intents the tests inspect.
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        YouAiSDKHelper.initSDK();
    }

    private void startPlatform(String aesKey) throws Exception {
        // The game key here must match the one the platform server checks; the AES key decides
        // whether the SDK can decrypt the session it returns.
        platform = new PlatformServer("YOUR_GAME_KEY", aesKey).start();
        // Called again on every restart so the SDK talks to the newly started server, not the
        // stopped one.
        PlatformApi.setUrls(platform.baseUrl(), platform.supportUrl(), platform.paymentListUrl());
    }

    @After
    public void stop() throws Exception {
        platform.stop();
        // Static state is reset again after the test so the push side's process state does not
        // carry into the next test class.
        com.syleza.sdk.SdkTestBase.resetProcess();
        push.close();
    }

    /** Builds the activity the game's activity started last. */
    private <T extends Activity> T launched(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call yields the activity
        // started after the one read before.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the started intent itself, so the page sees the extras the
        // SDK put in it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tap(Activity page, String image) {
        // The target is looked up by image name anywhere under the page's content view.
        PageJobsBase.tap(page.findViewById(android.R.id.content), image);
    }

    private List<String> luaCalls(int function) {
        return Cocos2dxLuaJavaBridge.getCalls(function);
    }

    private LandingAct openLogin() {
        // Registers LOGIN_LUA as the function to answer and starts the login page from the game
        // activity.
        YouAiSDKHelper.sdkLogin(LOGIN_LUA);
        return launched(LandingAct.class);
    }

    /** Logs in from the login page as a player: the account button, then name, password and login. */
    private void loginWithAccount(String name, String password) {
        // The account must exist on the server before the login form is sent, or the login would
        // fail.
        platform.addAccount(name, password);
        LandingAct landing = openLogin();
        tap(landing, "ican_loginbtn");
        // top returns the AccountLoginView opened by the account button; type fills its fields in
        // order, name then password.
        PageJobsBase.type(PageJobsBase.top(AccountLoginView.class), name, password);
        tap(landing, "login_btn");
        // Returns only once the login answer has reached Lua.
        await(() -> !luaCalls(LOGIN_LUA).isEmpty());
    }

    @Test
    public void guestLoginReachesTheLoginLuaFunction() throws Exception {
        LandingAct landing = openLogin();
        assertNotNull(find(landing.findViewById(android.R.id.content),
                LoginView.class));
        // Opening the page alone answers nothing; only a login does.
        assertTrue(luaCalls(LOGIN_LUA).isEmpty());
        tap(landing, "visitors_loginbtn");
        await(() -> !luaCalls(LOGIN_LUA).isEmpty());
        JSONObject answer = new JSONObject(luaCalls(LOGIN_LUA).get(0));
        assertEquals("guest_1", answer.getString("openId"));
        // A guest is answered with userType 501 and an openId of guest_1.
        assertEquals("501", answer.getString("userType"));
        assertTrue(answer.getLong("timestamp") > 0);
        assertTrue(Session.isGuest());
        // The guest's openId also becomes the AppsFlyer customer user id.
        assertEquals("guest_1", AppsFlyerLib.getInstance().getCustomerUserId());
    }

    @Test
    public void aSessionThatDoesNotDecryptReportsAFailedLogin() throws Exception {
        platform.stop();
        // The server now encrypts sessions with a key other than SESSION_AES_KEY, so the SDK
        // cannot read the session it gets back.
        startPlatform("ANOTHER_KEY_16B!");
        LandingAct landing = openLogin();
        tap(landing, "visitors_loginbtn");
        await(() -> !luaCalls(LOGIN_LUA).isEmpty());
        JSONObject answer = new JSONObject(luaCalls(LOGIN_LUA).get(0));
        // The failure still reaches the login function, with userType 0, a message about the
        // session and no openId.
        assertEquals("0", answer.getString("userType"));
        assertTrue(answer.getString("msg").contains("session"));
        assertFalse(answer.has("openId"));
    }

    @Test
    public void accountLoginReachesTheLoginLuaFunction() throws Exception {
        loginWithAccount("hero", "secret1");
        JSONObject answer = new JSONObject(luaCalls(LOGIN_LUA).get(0));
        assertEquals("hero", answer.getString("openId"));
        assertTrue(Session.isIcanUser());
    }

    @Test
    public void registrationReachesTheLoginLuaFunction() throws Exception {
        LandingAct landing = openLogin();
        tap(landing, "register_btn");
        RegisterView form = PageJobsBase.top(RegisterView.class);
        // The name, then the password entered twice.
        PageJobsBase.type(form, "carol", "pw3", "pw3");
        PageJobsBase.tap(form, "tick_box");
        PageJobsBase.tap(form, "tick_box");
        PageJobsBase.tap(form, "surelogin_btn");
        await(() -> !luaCalls(LOGIN_LUA).isEmpty());
        assertEquals("carol", new JSONObject(luaCalls(LOGIN_LUA).get(0)).optString("openId"));
    }

    @Test
    public void switchAccountLogsOutAndCallsTheLogoutLuaFunction() throws Exception {
        loginWithAccount("hero", "secret1");
        // Function 9 is the one the logout must reach.
        YouAiSDKHelper.setLogoutCallback(9);
        YouAiSDKHelper.switchAccount(0);
        // The logout answer is posted to the main looper, so idling is needed before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Session.getUserName());
        // A logout sends Lua an empty JSON object.
        assertEquals("{}", luaCalls(9).get(0));
    }

    @Test
    public void submitRoleDataCreatesTheRoleOnThePlatform() throws Exception {
        loginWithAccount("hero", "secret1");
        // Only roleid, serverid and rolename are sent; the server records the logged-in account
        // and serverid under sid.
        YouAiSDKHelper.submitRoleData("{\"roleid\":\"r1\",\"serverid\":\"s3\",\"rolename\":\"Ann\"}");
        await(() -> !platform.roles().isEmpty());
        assertEquals("hero", platform.roles().get(0).get("account"));
        assertEquals("s3", platform.roles().get(0).get("sid"));
    }

    @Test
    public void submitActivityDataTracksTheEventWithoutNilValues() throws Exception {
        // A value of "nil" is dropped from the event; the other values pass through as strings.
        YouAiSDKHelper.submitActivityData("{\"actionName\":\"level_up\",\"level\":\"5\",\"guild\":\"nil\"}");
        AppsFlyerLib.Event event = AppsFlyerLib.getInstance().getEvents().get(0);
        assertEquals("level_up", event.name);
        assertEquals("5", event.values.get("level"));
        assertFalse(event.values.containsKey("guild"));
        com.syleza.sdk.QG qg = com.syleza.sdk.QG.getInstance(game.getApplicationContext());
        // Polls, calling flush each time, until the push server has a level_up event with level 5
        // and no guild; the first level_up found decides the result.
        await(() -> {
            qg.flush();
            for (JSONObject e : push.events()) {
                if (e.optString("eventName").equals("level_up")) {
                    return e.optJSONObject("parameters").optString("level").equals("5")
                            && !e.optJSONObject("parameters").has("guild");
                }
            }
            return false;
        });
    }

    @Test
    public void sdkPaySendsAGuestToBindingAndAUserToPayment() throws Exception {
        LandingAct landing = openLogin();
        tap(landing, "visitors_loginbtn");
        await(() -> !luaCalls(LOGIN_LUA).isEmpty());
        // The guest from the tap above is still logged in, so paying opens the binding page
        // instead of payment.
        YouAiSDKHelper.sdkPay("{\"serverid\":\"s3\",\"goodsId\":\"gem_30\",\"custom\":\"c\",\"orderid\":\"9\"}");
        assertEquals(BindingAct.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Clears recorded Lua calls, or the guest's earlier login answer would end
        // loginWithAccount's await at once.
        Cocos2dxLuaJavaBridge.reset();
        // Logs the guest out so the account login starts from no session.
        GameProxy.logout();
        loginWithAccount("hero", "secret1");
        YouAiSDKHelper.sdkPay("{\"serverid\":\"s3\",\"goodsId\":\"gem_30\",\"custom\":\"c\",\"orderid\":\"9\"}");
        // The LandingAct intent was taken by launched in loginWithAccount, so the next one is the
        // pay page.
        Intent pay = shadowOf(game).getNextStartedActivity();
        assertEquals(PaymentAct.class.getName(), pay.getComponent().getClassName());
        assertEquals("hero", pay.getStringExtra("account"));
        assertEquals("gem_30", pay.getStringExtra("productId"));
        assertEquals("s3", pay.getStringExtra("serverId"));
        // The extra joins custom, account, 501 and orderid with hyphens: c, hero, 501 and 9 give
        // c-hero-501-9.
        assertEquals("c-hero-501-9", pay.getStringExtra("extra"));
    }

    @Test
    public void openChannelCenterOpensTheMemberCenter() throws Exception {
        loginWithAccount("hero", "secret1");
        // Role data with only a serverid is enough to set the session's server id checked below.
        YouAiSDKHelper.submitRoleData("{\"serverid\":\"s3\"}");
        YouAiSDKHelper.openChannelCenter();
        MemberCenterAct center = launched(MemberCenterAct.class);
        assertNotNull(find(center.findViewById(android.R.id.content),
                IndexPage.class));
        assertEquals("s3", Session.getServerId());
    }

    @Test
    public void browserVideoStringsAndDialogs() {
        // The URL from openUrl goes out as an ACTION_VIEW intent.
        YouAiSDKHelper.openBrowser("{\"openUrl\":\"http://news.example/\"}");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example/", view.getDataString());

        YouAiSDKHelper.setStr("Leave?", "Yes", "No");
        // setStr stores the title, OK and cancel texts on Cocos2dxVideoView.
        assertEquals("Leave?", Cocos2dxVideoView.getAlertTitleStr());
        assertEquals("Yes", Cocos2dxVideoView.getOkStr());
        assertEquals("No", Cocos2dxVideoView.getCancelStr());

        // A null positive label still gives a positive button, with the default text asserted
        // below; the negative button gets Back.
        AlertDialog dialog = YouAiSDKHelper.newAlertDialog("T", "M", null, null, "Back", null);
        assertTrue(dialog.isShowing());
        assertEquals("確定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Back", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
