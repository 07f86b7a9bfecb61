/*
 * Presents a password change form with the account field, old, new and confirm password inputs and
 * a submit button, stacked in a vertical container centred in the scroll area. On submit, the code
 * first checks locally that all three inputs are filled and that the new password matches its
 * confirmation, showing an error dialog for each failed check. It then calls
 * PlatformApi.changePassword behind a progress dialog, with isActive blocking a second request
 * while one is pending. On success a confirmation dialog appears whose button logs the user out
 * through GameProxy; on failure the server's message is shown.
 */
package com.fenranix.lib.provision.account.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.login.PagePanel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordView extends PagePanel {

	private EditText accountField;
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private LinearLayout container;
	private int fieldWidth = 274;
	private Context context;
	private boolean mobileAuthFlag;
	private boolean emailAuthFlag;

	public ChangePasswordView(Context context) {
		super(context);
		this.context = context;
		mobileAuthFlag = false;
		emailAuthFlag = false;
		addHeader(true, createIconView(BaseMethod.getDrawable("change_code_tittle"), 157,
				27), true);
		// buildLayout builds the whole form and adds it to contentScroll; calling it twice would
		// add a second form.
		buildLayout();
		Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animation, null);
	}

	private void centerForm() {
		// With width 800 and a scaled fieldWidth of 274, the left padding is (800 - 274) / 2 =
		// 263.
		contentScroll.setPadding((width - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0,
				0);
	}

	private void buildLayout() {
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container
				.setLayoutParams(BaseMethod.initLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		centerForm();
		// accountField is never assigned, so the value passed here is null.
		BaseMethod.initAccountField(accountField, fieldWidth,
				container);
		// oldPasswordField holds the current password: its hint asks for the original login
		// password and it is sent as the old-password argument.
		oldPasswordField = new EditText(context);
		oldPasswordField.setSingleLine();
		oldPasswordField.setHint("請輸入原登入密碼");
		oldPasswordField.setHintTextColor(Color.WHITE);
		BaseMethod.inputField(BaseMethod.getDrawable("change_code_1"), fieldWidth,
				oldPasswordField, true, container, 195);
		// newPasswordField holds the new password, 6 to 20 letters or digits per its hint;
		// length is not checked here.
		newPasswordField = new EditText(context);
		newPasswordField.setSingleLine();
		newPasswordField.setHint("請輸入6-20個英文或數字字元");
		newPasswordField.setHintTextColor(Color.WHITE);
		BaseMethod.inputField(BaseMethod.getDrawable("change_code_2"), fieldWidth,
				newPasswordField, true, container, 210);
		confirmPasswordField = new EditText(context);
		confirmPasswordField.setSingleLine();
		confirmPasswordField.setHint("請再輸入上面新密碼一次");
		confirmPasswordField.setHintTextColor(Color.WHITE);
		BaseMethod.inputField(BaseMethod.getDrawable("change_code_3"), fieldWidth,
				confirmPasswordField, true, container, 180);
		OnClickListener submitPasswordListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				submitPasswordChange();
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("change_btn"), fieldWidth,
				submitPasswordListener, container);
		contentScroll.addView(container);
	}

	private void submitPasswordChange() {
		// The empty-field check runs before the match check, so an empty form always gets the
		// first error message rather than the mismatch one.
		if (oldPasswordField.getText() != null && oldPasswordField.getText().length() > 0
				&& newPasswordField.getText() != null
				&& newPasswordField.getText().length() > 0 && confirmPasswordField.getText() != null
				&& confirmPasswordField.getText().length() > 0) {
			// 確認兩次密碼是否符合
			if (newPasswordField.getText().toString()
					.equals(confirmPasswordField.getText().toString())) {
				// isActive stays true until the callback finishes, so taps during the request send
				// nothing.
				if (!isActive) {
					isActive = true;
					BaseMethod.showProgressDialog("資料處理中");
					PlatformApi.changePassword(Session.getUserName(), oldPasswordField
							.getText().toString(), newPasswordField.getText()
							.toString(), new ApiCallBack() {

						@Override
						public void run() {
							// The progress dialog is hidden before parsing, so it closes even when
							// the reply cannot be parsed.
							BaseMethod.hideProgressDialog();
							String data = getInfo().get("info");
							try {
								JSONObject root = new JSONObject(data);
								String status = root.optString("status");
								// Success requires status to be exactly "0"; a missing status
								// gives an empty string and counts as failure.
								if (status != null && status.equals("0")) {
									// success
									AlertDialog alertDialog = new AlertDialog.Builder(
											BaseMethod.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
											.setMessage("已完成密碼變更")
											.setPositiveButton("確定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Logging out follows a successful change, so the
															// user must sign in again.
															GameProxy.logout();
														}
													}).create();
									// The dialog is shown while not focusable and gets the
									// activity's system UI visibility before the flag is cleared,
									// so showing it keeps the activity's current system bar state
									// and it can still take input afterwards.
									alertDialog.getWindow().setFlags(
											WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
											WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
									alertDialog.show();
									alertDialog
											.getWindow()
											.getDecorView()
											.setSystemUiVisibility(
													((Activity) context).getWindow()
															.getDecorView()
															.getSystemUiVisibility());
									alertDialog.getWindow().clearFlags(
											WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
								} else {
									// failed
									String msg = root.optString("message");
									BaseMethod.newAlertDialog("錯誤", msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// isActive is cleared after success, failure or a parse error alike,
							// so the form can be submitted again.
							isActive = false;
						}

					});
				}
			} else {
				BaseMethod.newAlertDialog("錯誤", "新密碼及確認新密碼不符，請重新輸入");
			}
		} else {
			BaseMethod.newAlertDialog("錯誤", "請輸入原始密碼，新密碼及確認新密碼");
		}
	}

	@Override
	protected void relayout() {
		super.relayout();
		centerForm();
	}

	@Override
	public void goBack() {
		super.goBack();
		// Runs after the base goBack and unregisters every receiver held in receivers from the
		// local broadcast manager.
		for (int i = 0; i < receivers.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
		}
	}

}
