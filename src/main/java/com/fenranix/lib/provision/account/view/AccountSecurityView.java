/*
 * Shows the account verification page, with its phone and email buttons stacked in a vertical
 * container centred in the scroll area. The constructor builds the container and the account
 * field, starts the validation-status query, then adds the header and the slide-in animation. The
 * buttons are added only when the query's callback runs parseAccountInfo, which sets the two auth
 * flags and keeps the mobile and email info objects for the click listeners. The shared isActive
 * flag lets one tap at a time open a page, and reloadAuthStatus removes the buttons and repeats
 * the query so they are rebuilt from fresh data.
 */
package com.fenranix.lib.provision.account.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.login.PagePanel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSecurityView extends PagePanel {

	private EditText accountField;
	private LinearLayout buttonContainer;
	private LinearLayout phoneButton;
	private LinearLayout emailButton;
	private boolean hasMobileAuth;
	private boolean hasEmailAuth;
	private JSONObject mobileInfo;
	private JSONObject emailInfo;
	/**
	 * fieldWidth is in unscaled units; getScaleSize converts it wherever it sets padding or layout
	 * width.
	 */
	private int fieldWidth = 274;
	private List<BroadcastReceiver> receivers = new ArrayList<>();
	private Context context;

	public AccountSecurityView(Context context) {
		super(context);
		this.context = context;
		hasMobileAuth = false;
		hasEmailAuth = false;
		buildContainer();
		initAccountFieldView();
		// The query is asynchronous, so phoneButton and emailButton stay null until the callback
		// has parsed the reply.
		PlatformApi.queryValidationStatus(Session.getUserName(), new ApiCallBack() {

			@Override
			public void run() {
				String data = getInfo().get("info");
				parseAccountInfo(data);
			}

		});
		addHeader(true, createIconView(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true);
		Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animation, null);
	}

	OnClickListener phoneClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// isActive is inherited from PagePanel and is set before opening, so a second tap
			// while the page opens does nothing.
			if (!isActive) {
				isActive = true;
				PagePanel page;
				// A verified phone opens PhoneMethodPage, and an unverified one opens
				// PhoneVerifyPage in MODE_PRIMARY; in both cases mobileInfo may be null if the
				// reply had no mobile object.
				if (hasMobileAuth) {
					page = new PhoneMethodPage(context, mobileInfo);
				} else {
					page = new PhoneVerifyPage(context, mobileInfo, PhoneVerifyPage.MODE_PRIMARY);
				}
				BaseMethod.openView(AccountSecurityView.this, page);
			}
		}
	};
	OnClickListener emailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isActive) {
				isActive = true;
				PagePanel page;
				if (hasEmailAuth) {
					page = new AttMailPage(context, emailInfo);
				} else {
					// When that EmailBindView later slides in over this view, it calls
					// reloadAuthStatus here.
					page = new EmailBindView(context, null, EmailBindView.MODE_BIND);
				}
				BaseMethod.openView(AccountSecurityView.this, page);
			}
		}
	};

	private void parseAccountInfo(String accountInfo) {
		try {
			JSONObject infoJson = new JSONObject(accountInfo);
			String status = infoJson.optString("status");
			// optString returns an empty string for a missing key, so a reply without status takes
			// the failure branch.
			if (status == null || status.equals("0")) {
				// success
				JSONObject dataJson = infoJson.optJSONObject("data");
				// A reply without "data", "mobile" or "email" counts as unverified.
				mobileInfo = dataJson == null ? null : dataJson.optJSONObject("mobile");
				// For example, a mobile object with auth "1" sets hasMobileAuth, while auth "0" or
				// no mobile object leaves it false.
				String mobileAuth = mobileInfo == null ? "0" : mobileInfo.optString("auth");
				if (mobileAuth != null && !mobileAuth.equals("0")) {
					hasMobileAuth = true;
				}
				emailInfo = dataJson == null ? null : dataJson.optJSONObject("email");
				String emailAuth = emailInfo == null ? "0" : emailInfo.optString("auth");
				if (emailAuth != null && !emailAuth.equals("0")) {
					hasEmailAuth = true;
				}
				// The flags are only ever set to true here, so callers reset them before each
				// query.
				addAuthButtons();
			} else {
				// failed
				String msg = infoJson.optString("message");
				BaseMethod.newAlertDialog("錯誤", msg);
			}
		} catch (JSONException e) {
			// On a parse error no buttons are added and the page shows only the account field.
			e.printStackTrace();
		}

	}
	
	private void centerForm() {
		// The left padding centres the form: with width 800 and a scaled fieldWidth of 274, the
		// padding is (800 - 274) / 2 = 263.
		contentScroll.setPadding((width - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
	}

	private void buildContainer() {
		buttonContainer = new LinearLayout(context);
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		buttonContainer.setLayoutParams(
				BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		centerForm();
		contentScroll.addView(buttonContainer);
	}

	private void initAccountFieldView() {
		BaseMethod.initAccountField(accountField, fieldWidth, buttonContainer);
	}

	private void addAuthButtons() {
		int img = BaseMethod.getDrawable("att_phone_1");
		if (hasMobileAuth) {
			img = BaseMethod.getDrawable("att_phone_2");
		}
		phoneButton = BaseMethod.initButton(img, fieldWidth, phoneClickListener, buttonContainer);
		img = BaseMethod.getDrawable("att_mail_2");
		if (hasEmailAuth) {
			img = BaseMethod.getDrawable("att_mail_1");
		}
		emailButton = BaseMethod.initButton(img, fieldWidth, emailClickListener, buttonContainer);
	}

	@Override
	protected void relayout() {
		super.relayout();
		// The padding depends on width, so it is recomputed after every relayout.
		centerForm();
	}

	@Override
	public void goBack() {
		super.goBack();
		for (int i = 0; i < receivers.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
		}
	}
	
	// reloads the auth status; called by EmailBindView when this view is shown again
	public void reloadAuthStatus() {
		// The reset is needed because parseAccountInfo can only turn the flags on.
		hasMobileAuth = false;
		hasEmailAuth = false;
		mobileInfo = null;
		// The old buttons are removed first, or addAuthButtons would append a second pair below
		// them.
		buttonContainer.removeView(emailButton);
		buttonContainer.removeView(phoneButton);
		emailButton = null;
		phoneButton = null;
		PlatformApi.queryValidationStatus(Session.getUserName(), new ApiCallBack() {

			@Override
			public void run() {
				String data = getInfo().get("info");
				parseAccountInfo(data);
			}

		});
	}

}
