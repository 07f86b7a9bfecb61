/*
 * Robolectric tests of the member center for a logged-in account: each test starts with alice
 * logged in, MemberCenterAct opened for server s1 and its index page ready, then taps through the
 * index to sub-pages and checks the page stack through BaseMethod.peek, the alert text and the
 * account the test server holds. Fields on that account, such as email, mobile and the withheld
 * set, are changed before a page loads them, to decide which icons and buttons the pages show.
 */
package com.fenranix.lib.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.account.view.AccountSecurityView;
import com.fenranix.lib.provision.account.view.AttMailPage;
import com.fenranix.lib.provision.account.view.ChangePasswordView;
import com.fenranix.lib.provision.account.view.EmailBindView;
import com.fenranix.lib.provision.account.view.IndexPage;
import com.fenranix.lib.provision.account.view.PhoneMethodPage;
import com.fenranix.lib.provision.account.view.PhoneVerifyPage;
import com.fenranix.lib.provision.account.view.TipBarView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The member center's jobs for a logged-in account, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberCenterJobsTest extends PageJobsBase {
    /**
     * Set by openMemberCenter before each test: act is the running activity and index its first
     * page.
     */
    private MemberCenterAct act;
    private IndexPage index;

    @Before
    public void openMemberCenter() {
        server.addAccount("alice", "pw1");
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        // The intent comes from createIntent with the host context and server id s1, the sid later
        // sent with the support request.
        act = Robolectric.buildActivity(MemberCenterAct.class,
                new MemberCenterAct().createIntent(host, "s1")).setup().get();
        index = find(content(act), IndexPage.class);
        // The index counts as ready once its first entry shows.
        later(300);
        await(() -> shows(index, "account_index_1"));
    }

    private AccountSecurityView security() {
        tap(index, "account_index_1");
        AccountSecurityView page = top(AccountSecurityView.class);
        // Either mail icon showing means the security page has its status: att_mail_1 when the
        // account has an email, att_mail_2 when it has none.
        await(() -> shows(page, "att_mail_2") || shows(page, "att_mail_1"));
        return page;
    }

    @Test
    public void changePasswordThenLogsOut() {
        record("afterLogout");
        tap(index, "account_index_2");
        ChangePasswordView page = top(ChangePasswordView.class);
        type(page, "pw1", "pw9", "pw9");
        tap(page, "change_btn");
        await(() -> "已完成密碼變更".equals(alert()));
        assertEquals("pw9", server.account("alice").password);
        // Pressing the positive button on the confirmation dialog is what logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fired.contains("afterLogout"));
        assertNull(Session.getUserName());
    }

    @Test
    public void changePasswordChecksTheFormAndTheOldPassword() {
        tap(index, "account_index_2");
        ChangePasswordView page = top(ChangePasswordView.class);
        // With only two of three fields the form is refused locally, then a mismatch is; neither
        // reaches ChangePwd.
        type(page, "pw1", "pw9");
        tap(page, "change_btn");
        assertEquals("請輸入原始密碼，新密碼及確認新密碼", alert());
        type(page, "pw1", "pw9", "pw8");
        tap(page, "change_btn");
        assertEquals("新密碼及確認新密碼不符，請重新輸入", alert());
        assertTrue(server.requests("sdkUser/ChangePwd").isEmpty());

        type(page, "bad", "pw9", "pw9");
        tap(page, "change_btn");
        // A wrong old password comes back from the server and changes neither the password nor the
        // session.
        await(() -> "wrong account or password".equals(alert()));
        assertEquals("pw1", server.account("alice").password);
        assertEquals("alice", Session.getUserName());
    }

    @Test
    public void phoneIsVerifiedWithTheTextedCode() {
        AccountSecurityView security = security();
        tap(security, "att_phone_1");
        PhoneVerifyPage page = top(PhoneVerifyPage.class);
        type(page, "912345678");
        // account_att__21 asks the server to text a code; the code-sent alert comes before the
        // code is typed.
        tap(page, "account_att__21");
        await(() -> server.lastCode("912345678") != null);
        await(() -> alert() != null);
        // The number is typed again together with the code the server recorded for it.
        type(page, "912345678", server.lastCode("912345678"));
        // account_att__34 submits, and success pops back to the security page.
        tap(page, "account_att__34");
        await(() -> BaseMethod.peek() == security);
        assertEquals("912345678", server.account("alice").mobile);
        // The server holds the number with country 886 although only the number was typed.
        assertEquals("886", server.account("alice").country);
        // The phone entry switches to its verified icon.
        await(() -> shows(security, "att_phone_2"));
    }

    @Test
    public void phoneVerificationNeedsANumberAndTheRightCode() {
        tap(security(), "att_phone_1");
        PhoneVerifyPage page = top(PhoneVerifyPage.class);
        // Without a number the code request is refused locally.
        tap(page, "account_att__21");
        assertEquals("請輸入手機號碼", alert());
        type(page, "912345678", "000000");
        tap(page, "account_att__34");
        // A wrong code keeps the phone unbound and the verify page on top.
        await(() -> "wrong verification code".equals(alert()));
        assertNull(server.account("alice").mobile);
        assertSame(page, BaseMethod.peek());
    }

    @Test
    public void verifiedPhoneIsUnboundWithTheTextedCode() {
        // The account starts with a verified phone, so the security page offers att_phone_2 and
        // its methods page.
        server.account("alice").mobile = "912345678";
        server.account("alice").country = "886";
        AccountSecurityView security = security();
        tap(security, "att_phone_2");
        // phonev2_2 leads to the verify page used for unbinding.
        tap(top(PhoneMethodPage.class), "phonev2_2");
        PhoneVerifyPage page = top(PhoneVerifyPage.class);
        tap(page, "account_att__21");
        await(() -> server.lastCode("912345678") != null);
        // the code-sent message goes first, so that the alert awaited below is the unbinding's
        await(() -> alert() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(page, server.lastCode("912345678"));
        tap(page, "account_att__34");
        // Waits until the unbinding alert shows and the server has cleared the number.
        await(() -> alert() != null && server.account("alice").mobile == null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the alert returns to the security page, which then shows the unverified icon.
        assertSame(security, BaseMethod.peek());
        await(() -> shows(security, "att_phone_1"));
    }

    @Test
    public void emailBindSendsTheVerificationMail() {
        tap(security(), "att_mail_2");
        EmailBindView page = top(EmailBindView.class);
        await(() -> shows(page, "account_mail_button1"));
        type(page, "abc");
        tap(page, "account_mail_button1");
        // An address without a valid form is refused locally.
        assertEquals("請輸入格式正確的email", alert());
        type(page, "alice@mail.example");
        tap(page, "account_mail_button1");
        // A valid address makes the server record a code for it.
        await(() -> "請至信箱收取驗證信".equals(alert()));
        assertTrue(server.lastCode("alice@mail.example") != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming pushes a new EmailBindView in its verify state, showing button2, rather than
        // reusing the first.
        EmailBindView verify = top(EmailBindView.class);
        await(() -> shows(verify, "account_mail_button2"));
        assertTrue(verify != page);
    }

    @Test
    public void statusWithoutAnEmailRecordOffersToBindOne() {
        // With email withheld from the server's answer, the page still opens in its bind state.
        server.account("alice").withheld.add("email");
        tap(security(), "att_mail_2");
        EmailBindView page = top(EmailBindView.class);
        await(() -> shows(page, "account_mail_button1"));
    }

    @Test
    public void mailIconFollowsTheReloadedStatus() {
        server.account("alice").email = "alice@mail.example";
        AccountSecurityView security = security();
        assertTrue(shows(security, "att_mail_1"));
        tap(security, "att_mail_1");
        // The email is removed while AttMailPage is open, so going back must reload the status for
        // the icon to change.
        server.account("alice").email = null;
        tap(top(AttMailPage.class), "back_btn");
        await(() -> shows(security, "att_mail_2"));
    }

    @Test
    public void verifiedPhoneWithoutItsNumberStillOffersItsMethods() {
        server.account("alice").mobile = "912345678";
        server.account("alice").country = "886";
        // The number is withheld but the phone still counts as verified, so the methods page still
        // offers phonev2_2.
        server.account("alice").withheld.add("mobile.info");
        tap(security(), "att_phone_2");
        assertTrue(shows(top(PhoneMethodPage.class), "phonev2_2"));
    }

    @Test
    public void logoutClearsTheSessionAndSaysSo() {
        record("afterLogout");
        tap(index, "btn_logout");
        // Logout fires its callback at once, clears the session, turns off auto-login and shows
        // the tip bar text.
        assertTrue(fired.contains("afterLogout"));
        assertNull(Session.getUserName());
        assertFalse(AccountStore.getInstance(act).getAutoLogin());
        TipBarView tip = find(content(act), TipBarView.class);
        assertEquals("您已經登出，請重新登入", find(tip, TextView.class).getText().toString());
        // After later(1000) the activity is finishing without any further tap.
        later(1000);
        assertTrue(act.isFinishing());
    }

    @Test
    public void customerServiceOpensTheSignedSupportPage() throws Exception {
        tap(index, "account_index_4");
        // The support entry starts a VIEW intent whose URL the test then fetches over HTTP.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        HttpURLConnection conn = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Customer service for alice"));
        }
        // The page named the logged-in account, and the support request carried the server id.
        assertEquals("s1", server.requests("support").get(0).get("sid"));
    }

    @Test
    public void backKeyStepsBackFromASubpage() {
        AccountSecurityView security = security();
        // onKeyDown returns true, so the back key is handled by the page stack rather than
        // finishing the activity.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertSame(index, BaseMethod.peek());
        // The popped page is detached, and tapping the index entry again pushes a new security
        // page.
        assertNull(security.getParent());
        assertFalse(act.isFinishing());
        tap(index, "account_index_1");
        assertTrue(BaseMethod.peek() instanceof AccountSecurityView);
    }
}
