/*
 * Builds and runs a sign-up form that binds a new account and password to the current session. The
 * constructor subscribes to the phone-permission results and then calls bindView, which adds the
 * header, builds a centred 274-unit column (three text fields, two agreement ticks and a submit
 * image) and subscribes to the bind result. Submitting checks the form, shows a progress dialog
 * and calls PlatformApi.bindAccount. The reply arrives as a broadcast that either shows an alert
 * or records the login in Session. The shared isActive flag blocks a second submit until one of
 * the receivers clears it, and every receiver is removed when the view is detached.
 */
package com.fenranix.lib.provision.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountBindView extends PagePanel {

	/**
	 * The three inputs are created in buildLayout and read later by the submit handler,
	 * bindAccount and hideKeyboard, so buildLayout must run before any of those.
	 */
	private EditText accountInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;

	/**
	 * Each tick image shows "tick_in" when its flag below is true and "tick_box" when it is false;
	 * the click handlers change the flag and the image together.
	 */
	private ImageView serviceTickBox;
	private ImageView privacyTickBox;

	/**
	 * Both flags start false, and submitting needs both to be true; only the tick-box click
	 * handlers change them.
	 */
	private boolean serviceAgreed;
	private boolean privacyAgreed;

	private LinearLayout rootLayout;

	/**
	 * Read only in the constructor, where it sets whether the header gets a back button.
	 */
	private boolean isRebind;
	/**
	 * Read in closeGame to decide whether closing also broadcasts
	 * "afterCancelMemberCenterBindAccount".
	 */
	private boolean cancelBindOnHide;

	/**
	 * Holds the bind-result receivers from bindView. goBack removes them through the
	 * LocalBroadcastManager, and onDetachedFromWindow removes them again through
	 * BaseMethod.removeReceiver.
	 */
	private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

	/**
	 *
	 * @param context
	 * @param isRebind
	 *            true表示不顯示返回按鈕
	 * @param cancelBindOnHide
	 *            true表示關閉綁定頁面時通知取消綁定
	 */
	public AccountBindView(Context context, boolean isRebind, final boolean cancelBindOnHide) {
		// Field initializers such as notificationReceivers run after super returns, so the list is
		// non-null by the time the next statement adds to it.
		super(context);

		// If phone-info permission is granted, the bind request is sent with the current field
		// values. The permission path calls bindAccount without repeating the form checks.
		notificationReceivers
				.add(BaseMethod.listenNotification(PlatformApi.REGBIND_REGISTER_PERMISSION, new ApiCallBack() {
					@Override
					public void run() {
						bindAccount();
						isActive = false;
						BaseMethod.hideProgressDialog();
					}
				}));
		// If the permission is refused, the busy flag and progress dialog are cleared, and an
		// alert says login cannot go ahead without access to phone information.
		notificationReceivers
				.add(BaseMethod.listenNotification(PlatformApi.REGBIND_REGISTER_REJECT, new ApiCallBack() {
					@Override
					public void run() {
						isActive = false;
						BaseMethod.hideProgressDialog();
						BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
					}
				}));

		this.isRebind = isRebind;
		this.cancelBindOnHide = cancelBindOnHide;
		// A first bind (isRebind false) shows the back button, and a rebind hides it.
		bindView(!isRebind);
	}

	private void updateContentPadding() {
		// Centres the fixed-width column by putting half of the spare width on the left. For
		// example, with a panel width of 720 and getScaleSize returning its argument, the left
		// padding is (720 - 274) / 2 = 223.
		contentScroll.setPadding((width - BaseMethod.getScaleSize(274)) / 2, 0, 0, 0);
	}

	/**
	 * Rows are added to rootLayout top to bottom: account, password, confirm, service terms,
	 * privacy, bind button. The whole column goes into contentScroll at the end, so calling this
	 * twice would add a second column.
	 */
	private void buildLayout() {
		rootLayout = new LinearLayout(getContext());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
				BaseMethod.getScaleSize(274),
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

		updateContentPadding();

		// 輸入帳號
		LinearLayout inputLayout = new LinearLayout(getContext());
		inputLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		inputLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5));

		RelativeLayout inputBackgroundContainer = new RelativeLayout(
				getContext());
		inputBackgroundContainer
				.setLayoutParams(BaseMethod.initLayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		ImageView inputBackground = new ImageView(getContext());
		inputBackground.setImageResource(BaseMethod.getDrawable("id_textin"));
		inputBackground.setLayoutParams(new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(274),
				BaseMethod.getScaleSize(35)));
		inputBackgroundContainer.addView(inputBackground);

		inputLayout.addView(inputBackgroundContainer);

		RelativeLayout holder = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams hp = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		holder.setLayoutParams(hp);
		// The margin is half the gap between the row width and the holder, plus half the gap
		// between the background and the holder. Both gaps are the same 274 - 220, so with
		// unscaled sizes the margin is 27 + 27 = 54. That places the text area against the right
		// edge of the 274-wide background and leaves 54 units on the left.
		int margin = BaseMethod.getScaleSize(274) - holder.getLayoutParams().width;
		margin /= 2;
		margin += (inputBackground.getLayoutParams().width - holder.getLayoutParams().width) / 2;
		hp.leftMargin = margin;
		
		
		accountInput = new EditText(getContext());
		accountInput.setSingleLine();
		accountInput.setBackgroundColor(Color.TRANSPARENT);
		accountInput.setTextSize(14); // sp
		accountInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7),
				BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
		accountInput.setTextColor(Color.WHITE);
		accountInput.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		accountInput.setHint("請輸入5-20個英文或數字");
		accountInput.setHintTextColor(Color.WHITE);
		holder.addView(accountInput);

		inputBackgroundContainer.addView(holder);

		rootLayout.addView(inputLayout);

		// 輸入密碼
		inputLayout = new LinearLayout(getContext());
		inputLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		inputLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5));

		inputBackgroundContainer = new RelativeLayout(getContext());
		inputBackgroundContainer
				.setLayoutParams(BaseMethod.initLayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		inputBackground = new ImageView(getContext());
		inputBackground.setImageResource(BaseMethod.getDrawable("pass_textin"));
		inputBackground.setLayoutParams(new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(274),
				BaseMethod.getScaleSize(35)));
		inputBackgroundContainer.addView(inputBackground);

		inputLayout.addView(inputBackgroundContainer);

		holder = new RelativeLayout(getContext());
		hp = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		holder.setLayoutParams(hp);
		margin = BaseMethod.getScaleSize(274) - holder.getLayoutParams().width;
		margin /= 2;
		margin += (inputBackground.getLayoutParams().width - holder.getLayoutParams().width) / 2;
		hp.leftMargin = margin;

		passwordInput = new EditText(getContext());
		passwordInput.setSingleLine();
		passwordInput.setBackgroundColor(Color.TRANSPARENT);

		passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordInput.setTextColor(Color.WHITE);
		passwordInput.setTextSize(14); // sp
		passwordInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7),
				BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
		passwordInput.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		passwordInput.setHint("請輸入6-20個英文或數字字元");
		passwordInput.setHintTextColor(Color.WHITE);
		holder.addView(passwordInput);

		inputBackgroundContainer.addView(holder);

		rootLayout.addView(inputLayout);

		// 再次輸入密碼
		inputLayout = new LinearLayout(getContext());
		inputLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		inputLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5));

		inputBackgroundContainer = new RelativeLayout(getContext());
		inputBackgroundContainer
				.setLayoutParams(BaseMethod.initLayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		inputBackground = new ImageView(getContext());
		inputBackground.setImageResource(BaseMethod.getDrawable("recheck_pass"));
		inputBackground.setLayoutParams(new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(274),
				BaseMethod.getScaleSize(35)));
		inputBackgroundContainer.addView(inputBackground);

		inputLayout.addView(inputBackgroundContainer);

		holder = new RelativeLayout(getContext());
		// The confirm holder is narrower, so the same formula gives (274 - 190) / 2 * 2 = 84 units
		// of left margin with unscaled sizes.
		hp = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(190),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		holder.setLayoutParams(hp);
		margin = BaseMethod.getScaleSize(274) - holder.getLayoutParams().width;
		margin /= 2;
		margin += (inputBackground.getLayoutParams().width - holder.getLayoutParams().width) / 2;
		hp.leftMargin = margin;

		confirmPasswordInput = new EditText(getContext());
		confirmPasswordInput.setSingleLine();
		confirmPasswordInput.setBackgroundColor(Color.TRANSPARENT);

		confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		confirmPasswordInput.setTextColor(Color.WHITE);
		confirmPasswordInput.setTextSize(14); // sp
		confirmPasswordInput.setPadding(BaseMethod.getScaleSize(8),
				BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8),
				BaseMethod.getScaleSize(7));
		confirmPasswordInput.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		holder.addView(confirmPasswordInput);
		confirmPasswordInput.setHint("請再輸入上述密碼進行確認");
		confirmPasswordInput.setHintTextColor(Color.WHITE);

		inputBackgroundContainer.addView(holder);

		rootLayout.addView(inputLayout);

		// 會員服務條款
		LinearLayout membershipAgreeLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
		membershipAgreeLayout.setLayoutParams(lp);
		membershipAgreeLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(0));

		// Only this 36-unit holder gets a click listener. The row itself is marked clickable but
		// has no listener of its own.
		RelativeLayout checkBoxHolder = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
		serviceTickBox = new ImageView(getContext());
		serviceTickBox.setImageResource(BaseMethod.getDrawable("tick_box"));
		RelativeLayout.LayoutParams tath = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16),
				BaseMethod.getScaleSize(16));
		serviceTickBox.setLayoutParams(tath);
		tath.leftMargin = BaseMethod.getScaleSize(10);
		tath.topMargin = BaseMethod.getScaleSize(10);

		checkBoxHolder.addView(serviceTickBox);
		membershipAgreeLayout.addView(checkBoxHolder);

		membershipAgreeLayout.setClickable(true);
		checkBoxHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the agreement flag, then sets the tick image from its new value so the
				// picture always matches the flag.
				if (serviceAgreed)
					serviceAgreed = false;
				else
					serviceAgreed = true;

				if (serviceAgreed)
					serviceTickBox.setImageResource(BaseMethod.getDrawable("tick_in"));
				else
					serviceTickBox.setImageResource(BaseMethod.getDrawable("tick_box"));
			}
		});

		checkBoxHolder = BaseMethod.createContainer(87, 36, 0, 0,  0,
				0);
		ImageView textBackground = new ImageView(getContext());
		textBackground.setImageResource(BaseMethod.getDrawable("member_service"));
		RelativeLayout.LayoutParams msp = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87),
				BaseMethod.getScaleSize(16));
		textBackground.setLayoutParams(msp);
		msp.topMargin = BaseMethod.getScaleSize(10);

		checkBoxHolder.setClickable(true);
		// Tapping the terms label slides this form out, passing -baseWidth, 300 ms and the string
		// "afterLeaveBindView" to BaseMethod.applyAnimation. It then adds a WebPageView for the
		// terms page to the same parent, so the parent must be a ViewGroup.
		checkBoxHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseMethod.applyAnimation(AccountBindView.this, -baseWidth, 0, 300,
						"afterLeaveBindView");

				WebPageView serviceView = new WebPageView(getContext(), "http://www.portal.example/m_services");
				((ViewGroup) AccountBindView.this.getParent()).addView(serviceView);
			}
		});

		checkBoxHolder.addView(textBackground);

		// Both terms are getScaleSize(274), so this margin works out to 0. The same holds for the
		// privacy row below.
		lp.leftMargin = (BaseMethod.getScaleSize(274) - membershipAgreeLayout
				.getLayoutParams().width) / 2;
		membershipAgreeLayout.addView(checkBoxHolder);
		rootLayout.addView(membershipAgreeLayout);

		// 隱私權政策
		membershipAgreeLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams matlp = new LinearLayout.LayoutParams(
				BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
		membershipAgreeLayout.setLayoutParams(matlp);
		membershipAgreeLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(0));

		checkBoxHolder = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
		privacyTickBox = new ImageView(getContext());
		privacyTickBox.setImageResource(BaseMethod.getDrawable("tick_box"));
		RelativeLayout.LayoutParams matath = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16),
				BaseMethod.getScaleSize(16));
		privacyTickBox.setLayoutParams(matath);
		matath.topMargin = BaseMethod.getScaleSize(10);
		matath.leftMargin = BaseMethod.getScaleSize(10);

		checkBoxHolder.addView(privacyTickBox);
		membershipAgreeLayout.addView(checkBoxHolder);

		membershipAgreeLayout.setClickable(true);
		checkBoxHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (privacyAgreed)
					privacyAgreed = false;
				else
					privacyAgreed = true;

				if (privacyAgreed)
					privacyTickBox.setImageResource(BaseMethod.getDrawable("tick_in"));
				else
					privacyTickBox.setImageResource(BaseMethod.getDrawable("tick_box"));
			}
		});

		checkBoxHolder = BaseMethod.createContainer(101, 36, 0, 0, 0, 0);
		ImageView privacyBackground = new ImageView(getContext());
		privacyBackground.setImageResource(BaseMethod.getDrawable("person_agree"));
		RelativeLayout.LayoutParams matsp = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(101),
				BaseMethod.getScaleSize(16));
		matsp.topMargin = BaseMethod.getScaleSize(10);
		privacyBackground.setLayoutParams(matsp);

		privacyBackground.setClickable(true);
		// Unlike the service row, the listener sits on the label image itself, so only the
		// 101-by-16 image area opens the privacy page.
		privacyBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseMethod.applyAnimation(AccountBindView.this, -baseWidth, 0, 300,
						"afterLeaveBindView");

				WebPageView privacyPolice = new WebPageView(getContext(), "http://www.portal.example/m_privacy");
				((ViewGroup) AccountBindView.this.getParent()).addView(privacyPolice);

			}
		});

		checkBoxHolder.addView(privacyBackground);

		matlp.leftMargin = (BaseMethod.getScaleSize(274) - membershipAgreeLayout
				.getLayoutParams().width) / 2;
		membershipAgreeLayout.addView(checkBoxHolder);
		rootLayout.addView(membershipAgreeLayout);

		// 綁定按鈕
		inputLayout = new LinearLayout(getContext());
		inputLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		inputLayout.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(5));

		inputBackgroundContainer = new RelativeLayout(getContext());
		inputBackgroundContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		inputBackground = new ImageView(getContext());
		inputBackground.setImageResource(BaseMethod.getDrawable("bindid_btn"));
		inputBackground.setLayoutParams(new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(274),
				BaseMethod.getScaleSize(35)));
		inputBackground.setClickable(true);
		// Submit handler: it sets isActive before any check, and every path that does not send a
		// request clears it again. On a successful send it stays set until the bind-result or
		// permission receiver clears it.
		inputBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores taps while a request is pending.
				if (isActive)
					return;

				isActive = true;
				// The form needs all three fields non-empty and both agreements ticked. Only
				// emptiness and password equality are checked here, so the length ranges in the
				// hints are not enforced by this code.
				if (accountInput.getText() != null && accountInput.getText().length() > 0
						&& passwordInput.getText() != null && passwordInput.getText().length() > 0
						&& confirmPasswordInput.getText() != null && confirmPasswordInput.getText().length() > 0
						&& serviceAgreed == true && privacyAgreed == true) {
					// 密碼比對
					if (passwordInput.getText().toString()
							.equals(confirmPasswordInput.getText().toString())) {
						// Shows progress and hides the keyboard before sending. The receivers in
						// the constructor and in bindView close the dialog when a result arrives.
						BaseMethod.showProgressDialog("請稍候");
						hideKeyboard();

						bindAccount();
					} else {
						isActive = false;
						BaseMethod.hideProgressDialog();
						BaseMethod.newAlertDialog("錯誤", "請再次確認密碼");
					}
				} else if (serviceAgreed == true && privacyAgreed == true) {
					isActive = false;
					BaseMethod.hideProgressDialog();
					BaseMethod.newAlertDialog("錯誤", "請再次確認密碼");
				} else {
					isActive = false;
					BaseMethod.hideProgressDialog();
					BaseMethod.newAlertDialog("錯誤", "請勾選會員服務條款及個人資料同意書");
				}
			}
		});
		inputBackgroundContainer.addView(inputBackground);

		inputLayout.addView(inputBackgroundContainer);

		rootLayout.addView(inputLayout);

		contentScroll.addView(rootLayout);
	}

	/**
	 * Hides the keyboard once per input, using each field's window token.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), 0);
	}

	/**
	 * Adds the header, builds the form, plays the slide-in animation, then subscribes to the bind
	 * result. The receiver is kept in registeredReceivers so goBack() or a detach unregisters it.
	 */
	public void bindView(boolean isShowBackButton) {

		/* add header and subview */
		addHeader(isShowBackButton,
				createIconView(BaseMethod.getDrawable("blandid_title"),
						216, 27),
				true);

		buildLayout();

		BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(getContext(),
				BaseMethod.getAnim("in_from_right")), null);

		// Handles the bind reply. An "error" of "true" shows a generic try-later alert. Otherwise
		// a "status" other than "0" shows the server's "message". Only status "0" counts as
		// success.
		BroadcastReceiver rec = BaseMethod.listenNotification(
				"api_sdkuser_regbind_bind", new ApiCallBack() {

					@Override
					public void run() {
						isActive = false;
						BaseMethod.hideProgressDialog();
						// org.json's optString returns an empty string for a missing key, so the
						// null checks below always pass. A reply with no "status" therefore gives
						// "", which is not "0", and takes the failure branch.
						JSONObject obj = PlatformApi.parseInfo(getInfo());
						if(obj.optString("error")!=null && obj.optString("error").equals("true")) {
							BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
						}else if (obj.optString("status")!=null && !obj.optString("status").equals("0")) {
							// Worked case: a reply of {"status":"2","message":"..."} logs "bind
							// status:2" and shows that message in the alert.
							Log.e("provistion", "bind status:" + obj.optString("status"));
							BaseMethod.newAlertDialog("錯誤", obj.optString("message"));
						}
						else {
							Log.w("provistion", "bind status:" + obj.optString("status"));
							// The success path needs an "info" object carrying "account". That
							// account, the user login type and the raw "info" value from the
							// callback are stored in Session.
							Session.setLogin(obj.optJSONObject("info")
									.optString("account"), Session.LoginType.ICAN_USER,
									getInfo().get("info"));
							Toast.makeText(AccountBindView.this.getContext(), "綁定成功", Toast.LENGTH_LONG).show();
							// "afterAccountBind" is broadcast with the same "info" 500 ms after
							// the success toast, on the handler created with this view.
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									BaseMethod.fireNotification("afterAccountBind", getInfo().get(
											"info"));
								}
							}, 500);
						}

					}
				});

		registeredReceivers.add(rec);
	}

	/**
	 * Created in a field initializer, so it is tied to the looper of the thread that builds the
	 * view. That thread must therefore have a looper.
	 */
	private Handler uiHandler = new Handler();

	@Override
	protected void relayout() {
		super.relayout();

		// Recomputes the left padding from the new width so the column stays centred after a size
		// change.
		updateContentPadding();
	}

	@Override
	public void closeGame() {
		super.closeGame();

		// Lets listeners know the bind was abandoned when the page closes; the payload is null.
		if (cancelBindOnHide) {
			BaseMethod.fireNotification("afterCancelMemberCenterBindAccount", null);
		}
	}

	@Override
	public void goBack() {
		super.goBack();

		// Removes only the bind-result receivers. The permission receivers in
		// notificationReceivers stay registered until the view is detached.
		for (int i = 0; i < registeredReceivers.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(registeredReceivers.get(i));
		}

	}

	/**
	 * Sends the account and the first password field only. The confirm field is compared in the
	 * submit handler but never sent.
	 */
	void bindAccount() {
		PlatformApi.bindAccount(accountInput.getText().toString(), passwordInput
				.getText().toString());
	}

	/**
	 * Holds the two permission receivers from the constructor, which are removed only in
	 * onDetachedFromWindow.
	 */
	List<BroadcastReceiver> notificationReceivers = new ArrayList<>();

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Removes the permission receivers, then the bind-result receivers, so no callback reaches
		// the view after it leaves the window.
		if(notificationReceivers.size()>0){
			for(BroadcastReceiver broadcastReceiver : notificationReceivers)
				BaseMethod.removeReceiver(broadcastReceiver);
		}
		for(BroadcastReceiver broadcastReceiver : registeredReceivers)
			BaseMethod.removeReceiver(broadcastReceiver);
	}
}
