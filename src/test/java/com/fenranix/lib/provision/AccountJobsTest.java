/*
 * Robolectric tests that drive the login page's views by tapping buttons and typing into fields
 * while a local test server answers the platform requests. Each test checks the outcome through
 * Session, the values remembered in AccountStore, the requests the server recorded and the
 * callback names collected in fired once record() has registered them. Failure cases read the last
 * alert text, and await waits on a condition because logins finish asynchronously.
 * PlatformApi.setUrls moves only the base URL to a dead or silent port while the support and
 * payment URLs stay on the server.
 */
package com.fenranix.lib.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.facebook.login.LoginManager;
import com.fenranix.lib.AccountStore;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.login.AccountBindView;
import com.fenranix.lib.provision.login.AccountLoginView;
import com.fenranix.lib.provision.login.LoginView;
import com.fenranix.lib.provision.login.RegisterView;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The login page's jobs against the platform stand-in: account, guest, Facebook, register, bind; and role creation. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends PageJobsBase {

    @After
    public void signOutOfFacebook() {
        // setTestUser is static, so this clears the user a Facebook test set before the next test
        // starts.
        LoginManager.setTestUser(null, null);
    }

    /** Opens the login page the way the game does, as a new start of the SDK's pages. */
    private LoginView landing() {
        // Both resets make the new LandingAct open as a fresh start with an empty page stack,
        // whatever an earlier test left behind.
        GameProxy.isSDKOpened = false;
        BaseMethod.getStack().clear();
        LandingAct act = Robolectric.buildActivity(LandingAct.class).setup().get();
        return find(content(act), LoginView.class);
    }

    private AccountLoginView loginForm() {
        // Assumes no saved auto-login: with one, the same tap logs in and leaves LoginView on top,
        // as the first test shows.
        tap(landing(), "ican_loginbtn");
        return top(AccountLoginView.class);
    }

    private static String closedPortUrl() throws Exception {
        // Binding to port 0 takes a free port; closing it at once leaves a URL where nothing
        // listens, so requests fail at connection.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/mobile/";
    }

    @Test
    public void accountLoginKeepsTheUserAndRemembersTheAccount() {
        server.addAccount("alice", "pw1");
        record("afterLoginAccount");
        AccountLoginView form = loginForm();
        type(form, "alice", "pw1");
        tap(form, "login_btn");
        await(() -> fired.contains("afterLoginAccount"));
        // The login made the session an account user, and with the form left at its defaults both
        // name and password were remembered.
        assertTrue(Session.isIcanUser());
        assertEquals("alice", Session.getUserName());
        AccountStore store = AccountStore.getInstance(host);
        assertEquals("alice", store.getSavedAccount());
        assertEquals("pw1", store.getSavedPassword());

        // next start: auto-login logs in with the saved account, without the form
        Session.setLogin(null, Session.LoginType.NOT_LOGIN, null);
        fired.clear();
        tap(landing(), "ican_loginbtn");
        // The tap stays on LoginView rather than opening the form, because auto-login takes over.
        assertTrue(BaseMethod.peek() instanceof LoginView);
        await(() -> fired.contains("afterLoginAccount"));
        assertEquals("alice", Session.getUserName());
        // Two login requests, one per login, show that the second login also went to the server.
        assertEquals(2, server.requests("sdkUser/login").size());
    }

    @Test
    public void loginWithoutRememberingKeepsOnlyTheName() {
        server.addAccount("alice", "pw1");
        record("afterLoginAccount");
        AccountLoginView form = loginForm();
        type(form, "alice", "pw1");
        tap(form, "tick_in", 1); // auto-login off
        tap(form, "tick_in", 0); // remember password off
        tap(form, "login_btn");
        await(() -> fired.contains("afterLoginAccount"));
        // Unticking auto-login is saved; with remember-password off the reopened form keeps the
        // name but shows an empty password.
        assertFalse(AccountStore.getInstance(host).getAutoLogin());

        Session.setLogin(null, Session.LoginType.NOT_LOGIN, null);
        form = loginForm();
        assertEquals("alice", fields(form).get(0).getText().toString());
        assertEquals("", fields(form).get(1).getText().toString());
    }

    @Test
    public void accountLoginShowsWhatWentWrong() throws Exception {
        server.addAccount("alice", "pw1");
        AccountLoginView form = loginForm();
        // An empty form is refused locally, with an alert and no request.
        tap(form, "login_btn");
        assertEquals("請輸入帳號及密碼", alert());
        assertTrue(server.requests("sdkUser/login").isEmpty());

        type(form, "alice", "nope");
        tap(form, "login_btn");
        // A wrong password comes back as the server's message and leaves no user.
        await(() -> "wrong account or password".equals(alert()));
        assertNull(Session.getUserName());

        // With the base URL on the closed port the third attempt gets the generic error alert.
        PlatformApi.setUrls(closedPortUrl(), server.supportUrl(), server.paymentListUrl());
        type(form, "alice", "pw1");
        tap(form, "login_btn");
        await(() -> "登入發生異常，請稍後再試".equals(alert()));
        assertNull(Session.getUserName());
    }

    @Test
    public void loginCanBeRetriedAfterThePermissionIsRefused() throws Exception {
        server.addAccount("alice", "pw1");
        record("afterLoginAccount");
        AccountLoginView form = loginForm();
        ServerSocket silent = new ServerSocket(0); // takes the first login and never answers it
        PlatformApi.setUrls("http://127.0.0.1:" + silent.getLocalPort() + "/mobile/", server.supportUrl(), server.paymentListUrl());
        type(form, "alice", "pw1");
        tap(form, "login_btn");
        // A refusal delivered for the login request code, with no permissions named, shows its
        // alert at once while the first request still hangs.
        GameProxy.onRequestPermissionsResult(PlatformApi.REQUEST_LOGIN_ACCOUNT, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("未授權讀取手機資訊，無法進行登入", alert());
        // Restoring the server URL lets the retried tap log in, so the refusal did not block the
        // page.
        PlatformApi.setUrls(server.baseUrl(), server.supportUrl(), server.paymentListUrl());
        tap(form, "login_btn");
        await(() -> fired.contains("afterLoginAccount"));
        // Closing the silent socket ends the hanging first request, and its error still reaches
        // the alert after the second login succeeded.
        silent.close();
        await(() -> "登入發生異常，請稍後再試".equals(alert()));
    }

    @Test
    public void closedLoginPagesNoLongerAnswer() {
        server.addAccount("alice", "pw1");
        record("afterLoginGuest", "afterLoginAccount");
        // This first page is left with the account form opened and then destroyed, so only the
        // second landing page should answer the logins below.
        ActivityController<LandingAct> closed = Robolectric.buildActivity(LandingAct.class).setup();
        tap(find(content(closed.get()), LoginView.class), "ican_loginbtn");
        closed.pause().stop().destroy();
        tap(landing(), "visitors_loginbtn");
        await(() -> fired.contains("afterLoginGuest"));
        AccountLoginView form = loginForm();
        type(form, "alice", "pw1");
        tap(form, "login_btn");
        await(() -> fired.contains("afterLoginAccount"));
        // Exactly two entries in this order: each login fired its callback once and the destroyed
        // page added none.
        assertEquals(Arrays.asList("afterLoginGuest", "afterLoginAccount"), fired);
    }

    @Test
    public void guestLoginMakesAGuestSession() {
        record("afterLoginGuest");
        tap(landing(), "visitors_loginbtn");
        await(() -> fired.contains("afterLoginGuest"));
        assertTrue(Session.isGuest());
        // Guest sessions carry the fixed name GUEST.
        assertEquals("GUEST", Session.getUserName());
    }

    @Test
    public void guestLoginReportsATransportError() throws Exception {
        // With the base URL dead, guest login shows its transport alert and leaves no user.
        PlatformApi.setUrls(closedPortUrl(), server.supportUrl(), server.paymentListUrl());
        tap(landing(), "visitors_loginbtn");
        await(() -> "無法正常運作，請稍後再試".equals(alert()));
        assertNull(Session.getUserName());
    }

    @Test
    public void facebookLoginSignsInThroughFacebookThenThePlatform() {
        // The test user gives LoginManager a token and user id, so no Facebook screen is involved.
        LoginManager.setTestUser("fbtoken", "1001");
        record("afterLoginFacebook");
        tap(landing(), "fb_loginbtn");
        await(() -> fired.contains("afterLoginFacebook"));
        assertTrue(Session.isFacebookUser());
        // The platform name is the Facebook id with an fb_ prefix, and the token goes to the
        // server as fb_token.
        assertEquals("fb_1001", Session.getUserName());
        assertEquals("fbtoken", server.requests("sdkUser/login").get(0).get("fb_token"));
    }

    @Test
    public void facebookLoginCancelledOrRefusedLogsNobodyIn() {
        LoginView page = landing();
        // With no test user the Facebook step does not complete, and after idle() nothing has
        // reached the server.
        tap(page, "fb_loginbtn");
        idle();
        assertTrue(server.requests("sdkUser/login").isEmpty());

        // A test user with an empty token gets the failure alert instead of a login.
        LoginManager.setTestUser("", "1001");
        tap(page, "fb_loginbtn");
        await(() -> "Facebook sign-in failed".equals(alert()));
        assertNull(Session.getUserName());
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() {
        record("afterRegister");
        tap(landing(), "register_btn");
        RegisterView form = top(RegisterView.class);
        type(form, "carol", "pw3", "pw3");
        // Two taps on tick_box tick both agreement boxes, as in bindAsBob.
        tap(form, "tick_box");
        tap(form, "tick_box");
        tap(form, "surelogin_btn");
        await(() -> fired.contains("afterRegister"));
        assertEquals("carol", Session.getUserName());
        assertTrue(Session.isIcanUser());
        // The server stored the new account with the typed password.
        assertEquals("pw3", server.account("carol").password);
    }

    @Test
    public void registerChecksTheFormAndTheServersAnswer() {
        server.addAccount("carol", "old");
        tap(landing(), "register_btn");
        RegisterView form = top(RegisterView.class);
        type(form, "carol", "pw3", "pw3");
        // Unticked boxes are checked first and mismatched passwords next; neither sends a regbind
        // request.
        tap(form, "surelogin_btn");
        assertEquals("請勾選會員服務條款及個人資料同意書", alert());
        tap(form, "tick_box");
        tap(form, "tick_box");
        type(form, "carol", "pw3", "pw4");
        tap(form, "surelogin_btn");
        assertEquals("請再次確認密碼", alert());
        assertTrue(server.requests("sdkUser/regbind").isEmpty());

        type(form, "carol", "pw3", "pw3");
        tap(form, "surelogin_btn");
        // An existing name is refused by the server, which keeps the old password.
        await(() -> "account already exists".equals(alert()));
        assertNull(Session.getUserName());
        assertEquals("old", server.account("carol").password);
    }

    /** Fills the bind form as bob with both boxes ticked, submits it and waits for the bound session. */
    private void bindAsBob(AccountBindView form) {
        type(form, "bob", "pw2", "pw2");
        tap(form, "tick_box");
        tap(form, "tick_box");
        tap(form, "bindid_btn");
        // Returns only once the session name has turned to bob, so callers check fired and Session
        // after the bind.
        await(() -> "bob".equals(Session.getUserName()));
        later(600);
    }

    @Test
    public void bindTurnsTheGuestIntoAnAccount() {
        record("afterLoginGuest", "afterAccountBind");
        LoginView page = landing();
        tap(page, "visitors_loginbtn");
        await(() -> fired.contains("afterLoginGuest"));
        // The bind button is tapped on the same landing page, after the guest login.
        tap(page, "visitorsbind_btn");
        AccountBindView form = top(AccountBindView.class);
        bindAsBob(form);
        assertTrue(fired.contains("afterAccountBind"));
        assertTrue(Session.isIcanUser());
        // Binding created bob on the server with the typed password and made the session an
        // account user.
        assertEquals("pw2", server.account("bob").password);

        // next start: the device's guest login now logs in the bound account
        fired.clear();
        Session.setLogin(null, Session.LoginType.NOT_LOGIN, null);
        tap(landing(), "visitors_loginbtn");
        await(() -> fired.contains("afterLoginGuest"));
        assertTrue(Session.isIcanUser());
        assertEquals("bob", Session.getUserName());
    }

    @Test
    public void closedBindPageNoLongerAnswers() {
        record("afterLoginGuest", "afterAccountBind");
        tap(landing(), "visitors_loginbtn");
        await(() -> fired.contains("afterLoginGuest"));
        // Reset before each BindingAct so each opens as a fresh start of the SDK's pages.
        GameProxy.isSDKOpened = false;
        // The first bind page is created and destroyed without use; only the second one binds.
        Robolectric.buildActivity(BindingAct.class).setup().pause().stop().destroy();
        GameProxy.isSDKOpened = false;
        AccountBindView form = find(content(Robolectric.buildActivity(BindingAct.class).setup().get()), AccountBindView.class);
        bindAsBob(form);
        // afterAccountBind appears once, so the destroyed page did not answer the bind.
        assertEquals(Arrays.asList("afterLoginGuest", "afterAccountBind"), fired);
    }

    @Test
    public void bindWithoutAGuestIsRefused() {
        // No guest login has happened, so the device has no guest to bind.
        tap(landing(), "visitorsbind_btn");
        AccountBindView form = top(AccountBindView.class);
        type(form, "bob", "pw2", "pw2");
        tap(form, "tick_box");
        tap(form, "tick_box");
        tap(form, "bindid_btn");
        await(() -> "no guest to bind on this device".equals(alert()));
        assertNull(Session.getUserName());
        // The refusal left no session and created no bob account.
        assertNull(server.account("bob"));
    }

    @Test
    public void roleCreationReportsTheServersAnswer() {
        server.addAccount("alice", "pw1");
        record("afterRoleCreateSuccess", "afterRoleCreateFailed");
        // The session's name is what goes to the server as the role's account.
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        GameProxy.createGameRole(host, "s1");
        await(() -> fired.contains("afterRoleCreateSuccess"));
        // The first role is recorded with the session's account and the server id.
        assertEquals("alice", server.roles().get(0).get("account"));
        assertEquals("s1", server.roles().get(0).get("sid"));

        Session.setLogin("nobody", Session.LoginType.ICAN_USER, "{}");
        // An unknown account fails and adds no second role.
        GameProxy.createGameRole(host, "s1");
        await(() -> fired.contains("afterRoleCreateFailed"));
        assertEquals(1, server.roles().size());
    }
}
