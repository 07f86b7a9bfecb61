/*
 * Exercises the payment page opened through GameProxy.openPaymentAct and the member center's
 * payment history, against the test server and Robolectric's package manager. Before each test,
 * freshBilling clears static billing and session state, registers Google Play's billing service
 * and seeds an account and a product. Each test then logs a user in through Session, builds the
 * activity from the intent the host started, and polls with its own await until the page or server
 * reaches the expected state. Finally it checks the requests the server recorded, the
 * notifications collected in fired, the dialog text and the records in AccountStore.
 */
package com.fenranix.lib.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.billing.InAppBillingHelper;
import com.fenranix.lib.provision.login.PaymentView;
import com.fenranix.lib.provision.login.WebPageView;
import com.teltatro.friday.platform.HfPayRes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The payment jobs from GameProxy.openPaymentAct and the member center, against the platform and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest extends SdkTestBase {
    /**
     * Play's billing service component: freshBilling registers it with a bind filter so billing
     * can start, and one test removes it to simulate a device without Play.
     */
    private static final ComponentName PLAY = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    @Before
    public void freshBilling() throws Exception {
        android.util.a.d.reset();
        // Static billing flags and the helper held by BaseMethod outlive a test, so all of them
        // are cleared here; otherwise a helper set up in one test would carry into the next.
        InAppBillingHelper.setupDone = false;
        InAppBillingHelper.initialized = false;
        // The field is reached by reflection and set with a null target, so it is a static field
        // of BaseMethod.
        java.lang.reflect.Field helper = BaseMethod.class.getDeclaredField("inAppBilling");
        helper.setAccessible(true);
        helper.set(null, null);
        Session.setReady(false);
        GameProxy.extra = null;
        // Google Play counts as installed when it offers the billing service.
        shadowOf(host.getPackageManager()).addServiceIfNotPresent(PLAY);
        shadowOf(host.getPackageManager()).addIntentFilterForService(PLAY,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        server.addAccount("alice", "pw");
        // The price "30" and name "30 gems" are what the Friday test expects in its intent (30.0,
        // "30 gems") and what the history row shows as the amount.
        server.addProduct("gem_30", "30", "30 gems");
        record("afterPurchase", "afterCancelPurchase", "afterFailedPurchase");
    }

    /**
     * Checks first, then advances the main looper clock by 100 ms so delayed posts run, and sleeps
     * 20 ms so background work can progress; it fails once 10 s of wall time have passed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private PaymentAct openPaymentAct(String account) {
        GameProxy.openPaymentAct(host, account, null, "gem_30", "s1", "x1");
        // openPaymentAct only starts an intent from the host, so the test takes that intent from
        // the host's shadow and builds PaymentAct with it; this way product gem_30, sid s1 and
        // extra x1 reach the page.
        return Robolectric.buildActivity(PaymentAct.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** A logged-in account user's payment page, loaded and with billing set up. */
    private PaymentAct loadedPage() throws InterruptedException {
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        final PaymentAct act = openPaymentAct("alice");
        // The page counts as loaded only once the Play button is drawn and billing setup has
        // finished; tapping earlier could find no helper.
        await(() -> image(content(act), R.drawable.googleplay_btn) != null && InAppBillingHelper.initialized);
        return act;
    }

    /** Taps the Google Play button; Play's purchase screen answers resultCode for request 10001. */
    private void buyOnPlay(PaymentAct act, int resultCode) {
        image(content(act), R.drawable.googleplay_btn).performClick();
        // Robolectric records the startActivityForResult call instead of launching Play, and
        // receiveResult then feeds the chosen result code back to the activity with no data.
        ShadowActivity.IntentForResult screen = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(10001, screen.requestCode);
        shadowOf(act).receiveResult(screen.intent, resultCode, null);
    }

    /**
     * Collects the text of every TextView depth-first in tree order; the history test relies on
     * this order to read cells by index.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private static void clickText(View root, String text) {
        View v = textView(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Returns the first match in depth-first order, or null if no TextView has exactly that text.
     */
    private static TextView textView(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ImageView image(View root, int resId) {
        // Images are matched by the resource the drawable was created from, as read through its
        // shadow; the first match depth-first wins.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == resId) {
            return (ImageView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) root).getChildAt(i), resId);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the latest alert whether or not it is still showing.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private List<String> steps() {
        List<String> out = new ArrayList<String>();
        // Each PaymentStep request becomes "steps info"; for example steps "2" and info
        // "payFor:gem_30 ; status:success" give "2 payFor:gem_30 ; status:success", and an empty
        // info gives "1 ".
        for (Map<String, String> step : server.requests("SdkPlatform/PaymentStep")) out.add(step.get("steps") + " " + step.get("info"));
        return out;
    }

    @Test
    public void accountUserGetsGooglePlayAndTheServersPaymentButtons() throws Exception {
        // The label "Card" is what appears on the page; the path "card" ends up in the web payment
        // URL.
        server.addPaymentMethod("Card", "card");
        final PaymentAct act = loadedPage();
        await(() -> texts(content(act)).contains("Card"));
        assertNotNull(find(content(act), PaymentView.class));
        // Payment is function "2" on the server, the same number closeFunction(2, ...) uses to
        // shut it.
        assertEquals("2", server.requests("SdkPlatform/FuncStatus").get(0).get("function"));
        assertTrue(Session.isReady());
        Map<String, String> asked = server.requests("PaymentList").get(0);
        // The payment list request must carry the account, sid, product and extra that
        // openPaymentAct was given.
        assertEquals("alice s1 gem_30 x1", asked.get("account") + " " + asked.get("sid") + " " + asked.get("product_id") + " " + asked.get("extra"));
    }

    @Test
    public void guestIsAskedToBindFirst() {
        Session.setLogin("guest_1", Session.LoginType.GUEST, "{}");
        PaymentAct act = openPaymentAct("guest_1");
        assertNull(find(content(act), PaymentView.class));
        assertEquals("請先進行帳號綁定", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the bind prompt must start BindingAct from the payment page.
        assertEquals(BindingAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nobodyLoggedInGetsAnErrorThatClosesThePage() {
        PaymentAct act = openPaymentAct(null);
        assertNull(find(content(act), PaymentView.class));
        assertEquals("請先登入", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void webPaymentButtonOpensTheServersLink() throws Exception {
        server.addPaymentMethod("Card", "card");
        final PaymentAct act = loadedPage();
        await(() -> texts(content(act)).contains("Card"));
        clickText(content(act), "Card");
        WebPageView page = find(content(act), WebPageView.class);
        assertNotNull(page);
        // The expected link swaps the PaymentList path for Pay/card/ and adds the query;
        // to_account is empty here.
        assertEquals(server.paymentListUrl().replace("PaymentList/", "Pay/card/?account=alice&to_account=&sid=s1&product_id=gem_30"),
                shadowOf(find(page, WebView.class)).getLastLoadedUrl());
        // leaving the third-party page cancels the purchase
        page.closeGame();
        await(act::isFinishing);
        assertEquals("[afterCancelPurchase]", fired.toString());
    }

    @Test
    public void googlePlayLeftUnpaidIsReportedAsCancelled() throws Exception {
        final PaymentAct act = loadedPage();
        buyOnPlay(act, Activity.RESULT_CANCELED);
        await(act::isFinishing);
        assertEquals("[afterCancelPurchase]", fired.toString());
        // A cancelled Play purchase must reach neither verification nor crediting on the server.
        assertTrue(server.requests("sdkPayment/verify").isEmpty());
        assertTrue(server.purchases().isEmpty());
        // the request to pay reached the server while the session was ready
        await(() -> steps().contains("1 "));
    }

    @Test
    public void deliveredPurchaseIsConsumedVerifiedAndCredited() throws Exception {
        android.util.a.d.deliverPurchase("gem_30", "order1", "tok1", "sig1");
        final PaymentAct act = loadedPage();
        buyOnPlay(act, Activity.RESULT_OK);
        await(act::isFinishing);
        assertEquals("[afterPurchase]", fired.toString());
        Map<String, String> verify = server.requests("sdkPayment/verify").get(0);
        // Verification must carry the account, sid and product along with the signature Play
        // returned.
        assertEquals("alice s1 gem_30 sig1", verify.get("account") + " " + verify.get("sid") + " " + verify.get("product_id") + " " + verify.get("inapp_data_signature"));
        assertEquals("order1", server.purchases().get(0).get("order_id"));
        // After the server credits the purchase, the stored record is removed.
        assertTrue(AccountStore.getInstance(act).getPurchaseRecords().isEmpty());
        // containsAll ignores the order in which the steps arrive.
        await(() -> steps().containsAll(java.util.Arrays.asList("2 payFor:gem_30 ; status:success",
                "5 consume gem_30 result: success", "6 verify: gem_30", "7 verify gem_30 result: status:0; message:ok")));
    }

    @Test
    public void purchaseTheServerRefusesStaysInAccountStore() throws Exception {
        android.util.a.d.deliverPurchase("gem_30", "order1", "tok1", "sig1");
        final PaymentAct act = loadedPage();
        // Payment is closed after the page has loaded, so the purchase itself succeeds and only
        // the server's verification is refused.
        server.closeFunction(2, "payment closed");
        buyOnPlay(act, Activity.RESULT_OK);
        await(act::isFinishing);
        assertEquals("[afterFailedPurchase]", fired.toString());
        assertEquals("payment closed", dialogMessage());
        // The refused purchase is kept with its signature, unlike the credited case where the
        // store ends up empty.
        assertEquals("sig1", AccountStore.getInstance(act).getPurchaseRecords().get(0).getSignature());
        assertTrue(server.purchases().isEmpty());
    }

    @Test
    public void ownedPurchasesAreConsumedAndVerifiedWhenThePageOpens() throws Exception {
        // The product is registered with Session and already owned before the page opens, so
        // opening the page alone must consume, verify and credit it with no tap.
        Session.addEntry("gem_30");
        android.util.a.d.addOwned("gem_30", "order0", "tok0", "sig0");
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        final PaymentAct act = openPaymentAct("alice");
        await(() -> !server.purchases().isEmpty() && fired.contains("afterPurchase"));
        assertEquals("order0", server.purchases().get(0).get("order_id"));
        await(() -> steps().contains("3 gem_30"));
        assertTrue(AccountStore.getInstance(act).getPurchaseRecords().isEmpty());
        await(act::isFinishing);
        // Exactly one verify request, so the owned purchase is not sent twice.
        assertEquals(1, server.requests("sdkPayment/verify").size());
    }

    @Test
    public void withoutGooglePlayTheButtonReportsThatBillingFailed() throws Exception {
        shadowOf(host.getPackageManager()).removeService(PLAY);
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        final PaymentAct act = openPaymentAct("alice");
        // The button still shows without Play; waiting for Session to be ready, then one more
        // second of looper time, lets the billing setup attempt finish before the tap.
        await(() -> image(content(act), R.drawable.googleplay_btn) != null && Session.isReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        image(content(act), R.drawable.googleplay_btn).performClick();
        assertNull(BaseMethod.getInAppBilling());
        // With no helper created, the tap must show the billing-failure message instead of
        // starting a purchase.
        assertEquals("Google Billing 初始異常，請檢查軟硬體環境是否支援或選擇其他付費方式。", dialogMessage());
    }

    @Test
    public void paymentStepsAreNotSentWhileThePaymentFunctionIsClosed() throws Exception {
        server.closeFunction(2, "maintenance");
        final PaymentAct act = loadedPage();
        // With payment closed, the session never becomes ready, so no PaymentStep is sent even
        // after the cancelled purchase.
        assertFalse(Session.isReady());
        buyOnPlay(act, Activity.RESULT_CANCELED);
        await(act::isFinishing);
        assertTrue(server.requests("SdkPlatform/PaymentStep").isEmpty());
    }

    @Test
    public void fridayChannelBuysThroughTheFridayApp() throws Exception {
        OnCreateExtra extra = new OnCreateExtra();
        extra.setPaymentChannel(OnCreateExtra.PaymentProvider.PROVIDER_FETNET);
        // Re-running onCreate with the Friday channel replaces the setup from the base class, so
        // the page lists that channel instead of using in-app billing.
        GameProxy.onCreate(host, "game1", GAME_KEY, "pubkey", null, extra);
        ComponentName friday = new ComponentName("com.dragon.android.teltatro", "com.dragon.android.teltatro.Main");
        // Registering a launcher activity under this package makes the Friday app count as
        // installed.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(friday);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(friday, launcher);
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        final PaymentAct act = openPaymentAct("alice");
        await(() -> texts(content(act)).contains("遠傳電信"));
        assertNull(BaseMethod.getInAppBilling());
        assertEquals("gem_30", server.requests("SdkPlatform/ProductLists").get(0).get("product_id"));
        clickText(content(act), "遠傳電信");
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        assertEquals("com.teltatro.sdk.open", started.intent.getAction());
        assertEquals("30 gems", started.intent.getStringExtra("product_name"));
        assertEquals(30.0, started.intent.getDoubleExtra("product_price", 0), 0.0);
        // cust_id joins the account and the server id with a pipe: "alice|s1".
        assertEquals("gem_30 alice|s1", started.intent.getStringExtra("product_id") + " " + started.intent.getStringExtra("cust_id"));
        // An OK result with an HfPayRes under order_result must end in afterPurchase.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("order_result", new HfPayRes()));
        await(act::isFinishing);
        assertEquals("[afterPurchase]", fired.toString());
    }

    @Test
    public void paymentHistoryListsChargeRecordsAndStoredPurchases() throws Exception {
        Session.setLogin("alice", Session.LoginType.ICAN_USER, "{}");
        GameProxy.openMemberCenterAct(host, "s1");
        final MemberCenterAct act = Robolectric.buildActivity(MemberCenterAct.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The member center's third index image opens the payment section, which asks the server
        // for the product list first.
        await(() -> image(content(act), R.drawable.account_index_3) != null);
        image(content(act), R.drawable.account_index_3).performClick();
        await(() -> !server.requests("SdkPlatform/ProductLists").isEmpty());
        await(() -> image(content(act), R.drawable.payment_btn) != null);
        idle();
        image(content(act), R.drawable.payment_btn).performClick();
        // With no charge records and no stored purchases, the history button shows a dialog
        // instead of a list.
        await(() -> "沒有任何儲值記錄".equals(dialogMessage()));
        server.addChargeRecord("alice", "Card", "s1", "150", "1");
        String data = "{\"orderId\":\"order9\",\"productId\":\"gem_30\"}";
        // A locally stored purchase for server s2, placed next to the server's charge record so
        // the list holds both kinds.
        AccountStore.getInstance(host).savePurchase(null, "s2", "gem_30", "x9", data, "sig9");
        image(content(act), R.drawable.payment_btn).performClick();
        await(() -> find(content(act), ListView.class) != null);
        ListView list = find(content(act), ListView.class);
        // Two rows: the stored purchase first, then the server's charge record.
        assertEquals(2, list.getAdapter().getCount());
        View stored = list.getAdapter().getView(0, null, list);
        List<String> cells = texts(stored);
        // channel, server, time, amount, status
        assertEquals("Google s2 30 失敗", cells.get(0) + " " + cells.get(1) + " " + cells.get(3) + " " + cells.get(4));
        cells = texts(list.getAdapter().getView(1, null, list));
        assertEquals("Card s1 150 成功", cells.get(0) + " " + cells.get(1) + " " + cells.get(3) + " " + cells.get(4));
        // the stored purchase's apply cell sends it to the server again
        ((View) image(stored, R.drawable.payment_apply).getParent()).performClick();
        await(() -> !server.purchases().isEmpty() && "補單完成".equals(dialogMessage()));
        assertEquals("order9 s2", server.purchases().get(0).get("order_id") + " " + server.purchases().get(0).get("sid"));
        assertTrue(AccountStore.getInstance(host).getPurchaseRecords().isEmpty());
    }
}
