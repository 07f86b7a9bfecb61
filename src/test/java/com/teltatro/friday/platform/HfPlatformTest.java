/*
 * Runs the purchase call under Robolectric in two cases. When an app with a launcher activity in
 * the payment package is installed, buy starts that app for a result, with the item's fields as
 * extras. When no such app is installed, buy starts a view intent to a download page instead.
 */
package com.teltatro.friday.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HfPlatformTest {

    /**
     * Every field differs, so each extra checked below maps to one setter; the description arrives
     * as product_info.
     */
    private static HfPayInfo item() {
        HfPayInfo info = new HfPayInfo();
        info.setProductName("Gems");
        info.setProductPrice(30.0);
        info.setProductId("gem_30");
        info.setProductDesc("30 gems");
        info.setCustId("cust-7");
        return info;
    }

    @Test
    public void buyStartsThePaymentAppWhenInstalled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = new ComponentName("com.dragon.android.teltatro", "com.dragon.android.teltatro.Main");
        // Registers the payment package's activity and its MAIN/LAUNCHER filter, so the package
        // shows as installed to a launcher-intent lookup.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        HfPlatform.getInstance(false, false).buy(item(), activity);

        // Only starts made for a result appear here, so buy must use startActivityForResult, with
        // request code 10001.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        Intent intent = started.intent;
        assertEquals("com.teltatro.sdk.open", intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra("package_name"));
        assertEquals("Gems", intent.getStringExtra("product_name"));
        assertEquals(30.0, intent.getDoubleExtra("product_price", 0), 0.0);
        assertEquals("gem_30", intent.getStringExtra("product_id"));
        assertEquals("30 gems", intent.getStringExtra("product_info"));
        assertEquals("cust-7", intent.getStringExtra("cust_id"));
        assertNull(intent.getStringExtra("action_prepaid"));
    }

    @Test
    public void buyOpensTheStorePageWhenTheAppIsMissing() {
        // Nothing is registered with the package manager, so the payment app counts as missing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        HfPlatform.getInstance(false, false).buy(item(), activity);

        // Here a plain start is expected, not one for a result.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://apps.store.example/dl/"), intent.getData());
    }
}
