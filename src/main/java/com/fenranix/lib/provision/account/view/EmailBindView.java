/*
 * Builds an email page whose form depends on the mode passed in: binding a first address, changing
 * it, or verifying a submitted one. The constructor adds the header and animation at once, but the
 * form is built only after the validation-status query returns, because the status button's image
 * depends on emailVerified. In bind and change modes the address is submitted through
 * validateAccount; on success a dialog opens a new EmailBindView in verify mode holding that
 * address, where the mail can be resent or the user can return to the root page. When slideInView
 * receives an AccountSecurityView, that view reloads its status so its buttons reflect the new
 * binding.
 */
package com.fenranix.lib.provision.account.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class EmailBindView extends PagePanel {

	/**
	 * mode is compared against these three values with ==; any other value adds no email field and
	 * no action buttons, only the account field and the status button.
	 */
	public static int MODE_BIND = 1;
	public static int MODE_CHANGE = 2;
	public static int MODE_VERIFY = 3;

	private EditText emailHolder;
	private EditText emailField;
	private int mode;
	private String prefillEmail;
	private LinearLayout container;
	private List<BroadcastReceiver> receivers = new ArrayList<>();
	private int fieldWidth = 274;
	/**
	 * emailVerified starts false and is set only in the status callback, before buildLayout reads
	 * it.
	 */
	private boolean emailVerified;
	private Context context;

	public EmailBindView(Context context, String emailAddress, int bindMode) {
		super(context);
		this.context = context;
		mode = bindMode;
		prefillEmail = emailAddress;
		addHeader(true, createIconView(BaseMethod.getDrawable("account_att_tittle"), 157,
				27), true);
		PlatformApi.queryValidationStatus(Session.getUserName(), new ApiCallBack() {

			@Override
			public void run() {
				String data = getInfo().get("info");
				try {
					JSONObject infoJson = new JSONObject(data);
					String status = infoJson.optString("status");
					// optString returns an empty string for a missing status, which skips this
					// branch and leaves emailVerified false.
					if (status == null || status.equals("0")) {
						// success
						JSONObject dataJson = infoJson.optJSONObject("data");
						// A reply without "data" or "email" counts as unverified.
						JSONObject emailInfo = dataJson == null ? null : dataJson.optJSONObject("email");
						String emailAuth = emailInfo == null ? "0" : emailInfo.optString("auth");
						// Any auth value other than "0" marks the email as verified; no email
						// object counts as "0".
						if (emailAuth != null && !emailAuth.equals("0")) {
							emailVerified = true;
						}
					}
					// buildLayout runs after a failed status as well, with emailVerified false;
					// only a JSON parse error leaves the page without a form.
					buildLayout();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animation, null);
	}

	private boolean isValidEmail(String email) {
		if (email == null || email.length() <= 0 || email.indexOf("@") <= 0
				|| email.indexOf(".") <= 0) {
			return false;
		}
		return true;
	}

	private void centerForm() {
		contentScroll.setPadding((width - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0,
				0);
	}

	/**
	 * Builds the full form for the current mode.
	 */
	private void buildLayout() {
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(BaseMethod.initLinearLayoutParams(
				BaseMethod.getScaleSize(fieldWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		centerForm();
		// emailHolder is not assigned anywhere in this class, so this passes null.
		BaseMethod.initAccountField(emailHolder, fieldWidth, container);
		if (!emailVerified) {
			// The status button gets a null listener, and its image follows emailVerified.
			BaseMethod.initButton(BaseMethod.getDrawable("att_mail_2"), fieldWidth, null,
				container);
		} else {
			BaseMethod.initButton(BaseMethod.getDrawable("att_mail_1"), fieldWidth, null,
				container);
		}
	
		emailField = new EditText(context);
		emailField.setSingleLine();
		// In verify mode the address comes from openVerifyEmailView, so the field shows the
		// address just submitted.
		if (prefillEmail != null && prefillEmail.length() > 0) {
			emailField.setText(prefillEmail);
		}
		if (mode == MODE_BIND) {
			BaseMethod.inputField(BaseMethod.getDrawable("account_mail_field1"),
					fieldWidth, emailField, false, container, 180);
		} else if (mode == MODE_CHANGE) {
			BaseMethod.inputField(BaseMethod.getDrawable("account_new_email"), fieldWidth,
					emailField, false, container, 170);
		} else if (mode == MODE_VERIFY) {
			// Verify mode disables editing, so a resend uses the address shown.
			emailField.setEnabled(false);
			BaseMethod.inputField(BaseMethod.getDrawable("account_mail_field2"),
					fieldWidth, emailField, false, container, 180);
		}

		OnClickListener onClickListener;
		// Change mode adds confirm and cancel buttons, bind mode a single submit button, and
		// verify mode resend and return buttons.
		if (mode == MODE_CHANGE) {
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmEmailChange();
				}
			};
			BaseMethod.initButton(BaseMethod.getDrawable("account_confirm_email"),
					fieldWidth, onClickListener, container);
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					goBack();
				}
			};
			BaseMethod.initButton(BaseMethod.getDrawable("account_cancel_email"), fieldWidth,
					onClickListener, container);
		} else if (mode == MODE_BIND) {
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmEmailChange();
				}
			};
			BaseMethod.initButton(BaseMethod.getDrawable("account_mail_button1"),
					fieldWidth, onClickListener, container);
		} else if (mode == MODE_VERIFY) {
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					sendVerificationEmail();
				}
			};
			BaseMethod.initButton(BaseMethod.getDrawable("account_mail_button2"),
					fieldWidth, onClickListener, container);
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// isActive guards popToRoot, so only the first tap returns to the root page.
					if (!isActive) {
						isActive = true;
						popToRoot();
					}
				}
			};
			BaseMethod.initButton(BaseMethod.getDrawable("account_mail_return"), fieldWidth,
					onClickListener, container);
		}
		contentScroll.addView(container);
	}

	private void sendVerificationEmail() {
		// The keyboard is hidden before validation, so an error dialog is not covered by it.
		BaseMethod.hideKeyboard();
		String email = emailField.getText().toString();
		if (isValidEmail(email)) {
			// Both send paths call validateAccount with the same arguments and differ only in how
			// success is shown: here with a plain alert, in confirmEmailChange with a dialog that
			// leads to verify mode.
			PlatformApi.validateAccount(Session.getUserName(), null, null, false, email,
					new ApiCallBack() {

						@Override
						public void run() {
							String data = getInfo().get("info");
							try {
								JSONObject root = new JSONObject(data);
								String status = root.optString("status");
								// Only a status of exactly "0" counts as success here.
								if (status != null && status.equals("0")) {
									// success
									BaseMethod.newAlertDialog("訊息", "請至信箱收取驗證信");
								} else {
									// failed
									String msg = root.optString("message");
									BaseMethod.newAlertDialog("錯誤", msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
		} else {
			BaseMethod.newAlertDialog("錯誤", "請輸入格式正確的email");
		}
	}

	private void confirmEmailChange() {
		BaseMethod.hideKeyboard();
		String email = emailField.getText().toString();
		if (isValidEmail(email)) {
			PlatformApi.validateAccount(Session.getUserName(), null, null, false, email,
					new ApiCallBack() {

						@Override
						public void run() {
							String data = getInfo().get("info");
							try {
								JSONObject root = new JSONObject(data);
								String status = root.optString("status");
								if (status != null && status.equals("0")) {
									// success
									AlertDialog alertDialog = new AlertDialog.Builder(
											context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
											.setMessage("請至信箱收取驗證信")
											.setPositiveButton("確定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// The verify view is opened only when the user
															// confirms the dialog, not as soon as the reply
															// arrives.
															openVerifyEmailView();
														}
													}).create();
									// As in ChangePasswordView, the dialog is shown not focusable
									// and given the activity's system UI visibility before the
									// flag is cleared; context must be an Activity.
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
						}

					});
		} else {
			BaseMethod.newAlertDialog("錯誤", "請輸入格式正確的email");
		}
	}

	private void openVerifyEmailView() {
		// The new view reads the field's text at the moment the dialog is confirmed.
		BaseMethod.openView(this, new EmailBindView(context, emailField.getText()
				.toString(), MODE_VERIFY));
	}

	@Override
	protected void slideInView(ViewGroup bottomView) {
		super.slideInView(bottomView);
		// Only an AccountSecurityView beneath this page is refreshed; other page types are left as
		// they are.
		if (bottomView instanceof AccountSecurityView) {
			((AccountSecurityView) bottomView).reloadAuthStatus();
		}
	}

	@Override
	protected void relayout() {
		super.relayout();
		centerForm();
	}

}
