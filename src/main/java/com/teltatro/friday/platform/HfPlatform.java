/*
 * Starts an external payment app for either a purchase or a prepaid top-up, and checks the intent
 * extras that app receives. A static singleton holds the sample and sim flags that every
 * getInstance overload writes. buy and prepaid both confirm that the target package has a launch
 * intent, reload mClientId from the XML resource given to setResource, and then call goActivity;
 * they open a browser when the package or activity is missing. checkPlatformInfo reads the same
 * extra keys that goActivity writes and copies the valid values into an HfPayInfo.
 */
package com.teltatro.friday.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.teltatro.friday.platform.utils.HfStringUtils;
import com.teltatro.friday.platform.utils.HfXmlParserUtils;

public class HfPlatform {
	/**
	 * Static and shared by every caller: mIsSim picks the intent action in goActivity, and
	 * mIsSample picks the package that buy and prepaid look for.
	 */
	private static boolean mIsSim = false;
	private static boolean mIsSample = false;
	private static HfPlatform platform = null;

	private String mClientId;
	/**
	 * Stays null until setResource is called; while it is null, getClient returns null, so no
	 * client_id extra is sent.
	 */
	private Integer mResourceId;

	public HfPlatform() {
		mResourceId = null;
	}

	public static HfPlatform getInstance() {
		return getInstance(false);
	}

	/**
	 * The flag is reset on every call, even when the instance already exists, so a later
	 * getInstance() sets mIsSample back to false; mIsSim is left unchanged here.
	 */
	public static synchronized HfPlatform getInstance(boolean sample) {
		mIsSample = sample;
		if (platform == null) {
			platform = new HfPlatform();
		}
		return platform;
	}

	public static synchronized HfPlatform getInstance(boolean sample, boolean sim) {
		mIsSample = sample;
		mIsSim = sim;
		if (platform == null) {
			platform = new HfPlatform();
		}
		return platform;
	}

	/**
	 * A failed lookup of this app's own package info throws NameNotFoundException, which buy and
	 * prepaid catch and show as a toast; the version code is sent as a String to match
	 * getStringExtra on the receiving side.
	 */
	private void goActivity(HfPayInfo payInfo, Activity activity)
			throws PackageManager.NameNotFoundException {
		
		String appPackageName = activity.getPackageName();
		String appVersion = String.valueOf(activity.getPackageManager()
				.getPackageInfo(appPackageName, 0).versionCode);
		
		Intent intent;
		
		if (mIsSim) {
			intent = new Intent("com.teltatro.sdk.open.sim");
		} else {
			intent = new Intent("com.teltatro.sdk.open");
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("package_name", appPackageName);
		intent.putExtra("app_version", appVersion);
		
		// A null payInfo marks a prepaid request, which sends only the client id and the
		// action_prepaid flag that ispPrepaid detects.
		if (payInfo != null) {
			if (mClientId != null) {
				intent.putExtra("client_id", mClientId);
			}
			intent.putExtra("product_name", payInfo.getName());
			intent.putExtra("product_price", payInfo.getPrice());
			intent.putExtra("product_id", payInfo.getProductId());
			intent.putExtra("product_info", payInfo.getProductDesc());
			if (payInfo.getProductImage() != null) {
				intent.putExtra("product_icon", payInfo.getProductImage());
			}
			intent.putExtra("cust_id", payInfo.getCustId());
		} else {
			if (mClientId != null) {
				intent.putExtra("client_id", mClientId);
			}
			intent.putExtra("action_prepaid", "true");
		}
		// The result comes back to this activity's onActivityResult with request code 10001.
		activity.startActivityForResult(intent, 10001);
	}

	private void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	private void openBrowser(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.store.example/dl/"));
		activity.startActivity(i);
	}
	
	public void buy(HfPayInfo payObj, final Activity activity) {
		String check;
		if (mIsSample) {
			check = "com.teltatro.sdk.sample";
		} else {
			check = "com.dragon.android.teltatro";
		}
		Intent intent = activity.getPackageManager()
				.getLaunchIntentForPackage(check);
		// A null launch intent means the checked package is not installed or has no launcher
		// entry, so the download page is opened instead.
		if (intent == null) {
			openBrowser(activity);
		} else {
			// The client id is reloaded on every call, so it follows the most recent setResource.
			mClientId = getClient(activity);
			try {
				goActivity(payObj, activity);
			} catch (ActivityNotFoundException notFound) {
				openBrowser(activity);
			} catch (Exception e) {
				showToast(activity, "Exception: " + e.toString());
			}
		}
	}

	/**
	 * Each field is checked without stopping at the first error, so every problem gets logged. A
	 * null payInfo is replaced by a local object that the caller never sees.
	 */
	public boolean checkPlatformInfo(final Intent arg, HfPayInfo payInfo) {
		boolean hasError = false;
		if (payInfo == null) {
			payInfo = new HfPayInfo();
		}
		
		if (arg == null) {
			Log.w("check platform info", "Intent is nullable");
			return false;
		}
		String packageName = arg.getStringExtra("package_name");
		String versionCode = arg.getStringExtra("app_version");

		if (HfStringUtils.isEmpty(packageName) | HfStringUtils.isEmpty(versionCode)) {
			Log.w("check platform info", "Product project have some error!");
			hasError = true;
		}

		String productName = arg.getStringExtra("product_name");
		if (HfStringUtils.isEmpty(productName)) {
			Log.w("check platform info", "Product name is empty");
			hasError = true;
		} else {
			payInfo.setProductName(productName);
		}

		// A missing extra yields the default of -1, which passes the check and is stored; only
		// values below -1, such as -2, are rejected.
		double productPrice = arg.getDoubleExtra("product_price", -1);
		if (productPrice < -1) {
			Log.w("check platform info", "Product price must greater than 0");
			hasError = true;
		} else {
			payInfo.setProductPrice(productPrice);
		}

		String productId = arg.getStringExtra("product_id");
		if (HfStringUtils.isEmpty(productId)) {
			Log.w("check platform info", "Product id is empty");
			hasError = true;
		} else {
			payInfo.setProductId(productId);
			// setSerial writes the same field as setProductId, so both calls leave mId equal to
			// productId.
			payInfo.setSerial(productId);
		}

		String productDesc = arg.getStringExtra("product_info");
		if (productDesc == null) {
			Log.w("check platform info", "Product description is nullable");
			hasError = true;
		} else {
			// An empty description passes because only null is rejected; a 16-character
			// description fails the limit.
			if (productDesc.length() <= 15) {
				payInfo.setProductDesc(productDesc);
			} else {
				Log.w("check platform info",
						"String length of product description can't more than 15");
				hasError = true;
			}
		}
		// Optional extras: when one is absent, payInfo keeps its earlier value.
		String productIcon = arg.getStringExtra("product_icon");
		if (productIcon != null) {
			payInfo.setProductImage(productIcon);
		}
		String custId = arg.getStringExtra("cust_id");
		if (custId != null) {
			payInfo.setCustId(custId);
		}

		return !hasError;
	}

	/**
	 * Get the client id from the XML resource set by setResource
	 * 
	 * @param context
	 *            Context
	 * 
	 * @return String, the assigned Client ID, or null if none was found
	 */
	public String getClient(Context context) {
		return HfXmlParserUtils.getClient(context, mResourceId);
	}

	/**
	 * Have resource settings
	 * 
	 * @return boolean, true the developer use set Resource function, otherwise
	 *         no
	 */
	public boolean haveResource() {
		return mResourceId != null;
	}

	/**
	 * Both buy and prepaid have same intent name. Therefore, we need a method
	 * to check.
	 * 
	 * @param arg
	 *            Intent
	 * 
	 * @return boolean, true is prepaid, false is buy
	 */
	public boolean ispPrepaid(Intent arg) {
		// Only the presence of the extra is checked, not its value; a null arg throws
		// NullPointerException.
		return arg.getStringExtra("action_prepaid") != null;
	}

	public void prepaid(final Activity activity) {
		String check;
		if (mIsSample) {
			check = "com.teltatro.sdk.sample";
		} else {
			check = "com.dragon.android.teltatro";
		}
		Intent intent = activity.getPackageManager()
				.getLaunchIntentForPackage(check);
		if (intent == null) {
			openBrowser(activity);
		} else {
			mClientId = getClient(activity);
			try {
				goActivity(null, activity);
			} catch (ActivityNotFoundException notFound) {
				openBrowser(activity);
			} catch (Exception e) {
				showToast(activity, "Exception: " + e.toString());
			}
		}
	}

	/**
	 * Boxed as an Integer so that haveResource can tell an unset id apart from any int value.
	 */
	public void setResource(int id) {
		mResourceId = Integer.valueOf(id);
	}
}
