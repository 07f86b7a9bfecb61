/*
 * Drives each SDK activity through Robolectric's lifecycle and checks which page view ends up in
 * its content, whether it finishes itself, and how notifications, the floating button, the tip bar
 * and the back key behave. Session, GameProxy's flags and the host activity are shared state, so
 * each test first sets the login it needs. Notifications named to record are expected to show up
 * in fired, which the tests compare against.
 */
package com.fenranix.lib.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.account.view.FloatingWindowView;
import com.fenranix.lib.provision.account.view.IndexPage;
import com.fenranix.lib.provision.account.view.TipBarView;
import com.fenranix.lib.provision.login.AccountBindView;
import com.fenranix.lib.provision.login.LoginView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends SdkTestBase {

    @Test
    public void landingShowsTheLoginPage() {
        // setup() runs create, start and resume, so with nobody logged in the login page must
        // already be mounted and the activity left open.
        LandingAct act = Robolectric.buildActivity(LandingAct.class).setup().get();
        assertNotNull(find(content(act), LoginView.class));
        assertTrue(!act.isFinishing());
    }

    @Test
    public void landingFinishesWhenAlreadyLoggedIn() {
        // The login is stored before the activity is built, so the activity must finish during
        // setup without ever mounting the login page.
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        LandingAct act = Robolectric.buildActivity(LandingAct.class).setup().get();
        assertTrue(act.isFinishing());
        assertNull(find(content(act), LoginView.class));
    }

    @Test
    public void landingAgainWhileNobodyIsLoggedInReportsNoLogin() {
        record("afterLoginAccount", "afterLoginFacebook");
        Robolectric.buildActivity(LandingAct.class).setup();
        // A second landing built while the first is still open must finish at once, and neither
        // login notification may fire for either of them.
        assertTrue(Robolectric.buildActivity(LandingAct.class).setup().get().isFinishing());
        assertTrue(fired.isEmpty());
    }

    @Test
    public void closedScreensStopListening() {
        Session.setLogin("GUEST", Session.LoginType.GUEST, "{}");
        for (Class<? extends Activity> screen : Arrays.asList(BindingAct.class, LandingAct.class, MemberCenterAct.class)) {
            // The flag is cleared before every build so each screen starts from the same value,
            // not the one the previous screen left behind.
            GameProxy.isSDKOpened = false;
            // Taking the screen all the way to destroy and then firing closeActivity checks that
            // its receiver went away with it: a screen still listening would finish itself and
            // fail the assertion below.
            Activity act = Robolectric.buildActivity(screen).setup().pause().stop().destroy().get();
            BaseMethod.fireNotification("closeActivity", null);
            assertFalse(screen.getSimpleName(), act.isFinishing());
        }
    }

    @Test
    public void bindingShowsTheBindPage() {
        Session.setLogin("GUEST", Session.LoginType.GUEST, "{}");
        BindingAct act = Robolectric.buildActivity(BindingAct.class).setup().get();
        assertNotNull(find(content(act), AccountBindView.class));
    }

    @Test
    public void memberCenterShowsTheIndexForAnAccountUser() {
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        MemberCenterAct act = Robolectric.buildActivity(MemberCenterAct.class).setup().get();
        assertNotNull(find(content(act), IndexPage.class));
    }

    @Test
    public void memberCenterAsksNobodyToLogInAndCloses() {
        MemberCenterAct act = Robolectric.buildActivity(MemberCenterAct.class).setup().get();
        assertNull(find(content(act), IndexPage.class));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // If no alert is showing, the expected text is compared with null and the test fails on
        // the assertion.
        assertEquals("請先登入", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        // Pressing the positive button and idling lets its click handler run, which must finish
        // the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void shortCutAddsTheFloatingButtonOnce() {
        GameProxy.showShortCut(host, "s1");
        // The same server id is passed twice; the count below must still be 1, so a repeat call
        // may not stack a second button.
        GameProxy.showShortCut(host, "s1");
        assertNotNull(BaseMethod.floatView);
        int count = 0;
        android.view.ViewGroup root = (android.view.ViewGroup) content(host);
        // Only direct children of the host's content are counted, so each top-level child holding
        // a FloatingWindowView counts once.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (find(root.getChildAt(i), FloatingWindowView.class) != null) count++;
        }
        assertEquals(1, count);
    }

    @Test
    public void tipShownTwiceGoesAwayOnce() {
        GameProxy.showFloatingMessage(host, "one");
        find(content(host), TipBarView.class).showMessage("two");
        // Four seconds of main-looper time runs the delayed removal; after two messages on the
        // same bar, it must still be gone.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertNull(find(content(host), TipBarView.class));
    }

    @Test
    public void removedReceiverHearsNoMore() {
        BroadcastReceiver receiver = BaseMethod.listenReceiver("afterLogout", new ApiCallBack() {
            @Override
            public void run() {
                fired.add("afterLogout");
            }
        });
        // The receiver is removed before the notification fires, so its callback must never add to
        // fired.
        BaseMethod.removeReceiver(receiver);
        BaseMethod.fireNotification("afterLogout", null);
        assertTrue(fired.isEmpty());
    }

    @Test
    public void backKeyClosesATopLevelPage() {
        record("afterCloseSDK");
        LandingAct act = Robolectric.buildActivity(LandingAct.class).setup().get();
        // onKeyDown must report the back key as handled.
        assertTrue(act.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
        // One second of looper time lets the delayed close run before its notification and
        // finishing are checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(fired.contains("afterCloseSDK"));
        assertTrue(act.isFinishing());
        assertNull(find(content(act), LoginView.class));
    }
}
