/*
 * Builds a registration page with an account field, two password fields, terms and privacy tick
 * boxes, and a submit image, then sends the account and password through
 * PlatformApi.registerAccount. Results come back as local broadcast notifications. The reply
 * listener parses the JSON. On status "0" it stores the login in Session and fires
 * "afterRegister". Two more listeners handle a permission grant, which submits, and a rejection,
 * which shows an error. The inherited isActive flag blocks repeat taps while a request is pending,
 * and each of the three listeners clears it.
 */
package com.fenranix.lib.provision.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterView extends PagePanel{
	private EditText accountField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private ImageView termsCheckBox;
	private ImageView privacyCheckBox;
	private LinearLayout formLayout;
	/**
	 * Receivers for the registration result; they are unregistered in goBack or on a detach.
	 */
	private List<BroadcastReceiver> registerReceivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Width of the form in unscaled design units; every use passes it through
	 * BaseMethod.getScaleSize, and it sizes the form column, each input background, the tick rows
	 * and the submit button.
	 */
	private int formWidth = 274;
	/**
	 * Toggled only by the tick box click listeners; the submit handler refuses to register unless
	 * both this and privacyChecked are true.
	 */
	private boolean termsChecked;
	private boolean privacyChecked;

	/**
	 * Grant and rejection listeners; in this class only onDetachedFromWindow removes them, so they
	 * outlive goBack.
	 */
	List<BroadcastReceiver> permissionReceivers = new ArrayList<BroadcastReceiver>();  
	public RegisterView(Context context) {
		super(context);
		//請求本地手機信息 成功後開始註冊
		permissionReceivers.add(BaseMethod.listenNotification(PlatformApi.REGBIND_REGISTER_PERMISSION, new ApiCallBack() {

			@Override
			public void run() {
				//註冊
				submitRegistration();
				isActive = false;
				BaseMethod.hideProgressDialog();

			}

		}));
		//拒絕請求本地手機信息 註冊失敗	
		permissionReceivers.add(BaseMethod.listenNotification(PlatformApi.REGBIND_REGISTER_REJECT, new ApiCallBack() {
			@Override
			public void run() {
				// A rejection ends the attempt: clearing isActive lets the submit button be tapped
				// again after the alert.
				isActive = false;
				BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
				BaseMethod.hideProgressDialog();
			}
		}));
	
		// Both boxes start unticked, matching the "tick_box" image each check box is given in
		// buildForm.
		termsChecked = false;
		privacyChecked = false;
		// The header must exist before buildForm, because the form is added into contentScroll.
		addHeader(true, createIconView(BaseMethod.getDrawable("member_register"), 164, 27), true);

		buildForm();
		Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animation, null);
		// Handles the registration reply broadcast under "api_sdkuser_regbind_register" and always
		// hides the progress dialog before looking at the result.
		ApiCallBack registerReceiver = new ApiCallBack() {
			@Override
			public void run() {
				isActive = false;
				BaseMethod.hideProgressDialog();
				// org.json's optString returns "" for a missing key, so a reply without "error"
				// falls through to the status check, and one without "status" shows its "message"
				// value. For example, {"status":"1","message":"x"} pops an alert reading x.
				JSONObject jo = PlatformApi.parseInfo(this.getInfo());
				if(jo.optString("error")!=null && jo.optString("error").equals("true")){
					BaseMethod.newAlertDialog("錯誤", "註冊發生異常，請稍後再試");
				}else{
					if(jo.optString("status")!=null && jo.optString("status").equals("0")){
						Log.w("provistion", "register status:"+jo.optString("status"));
						// The account comes from the nested "info" object, while the raw "info"
						// value from getInfo is passed both to Session and to the "afterRegister"
						// notification.
						Session.setLogin(jo.optJSONObject("info").optString("account"), Session.LoginType.ICAN_USER, this.getInfo().get("info"));
						BaseMethod.fireNotification("afterRegister", this.getInfo().get("info"));
					}else{
						BaseMethod.newAlertDialog("錯誤", jo.optString("message"));
					}	
				}
			}
		};
		registerReceivers.add(BaseMethod.listenNotification("api_sdkuser_regbind_register", registerReceiver));
	}

	//依寬度將表單置中
	private void centerForm(){
		// This only centres the form horizontally: left padding is half of the
		// width left over beside the scaled form. For example, a width of 400 with a scaled form
		// of 274 gives a padding of 63.
		contentScroll.setPadding((width-BaseMethod.getScaleSize(formWidth))/2, 0, 0, 0);
	}

	/**
	 * Builds the form rows top to bottom and adds formLayout to contentScroll last. Each input row
	 * is a LinearLayout holding a RelativeLayout. Inside it sits a background image of scaled
	 * formWidth by 35, overlaid with a narrower RelativeLayout that holds a transparent
	 * single-line EditText.
	 */
	private void buildForm(){
		formLayout = new LinearLayout(getContext());
		formLayout.setOrientation(LinearLayout.VERTICAL);
		formLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(formWidth), LayoutParams.MATCH_PARENT,0,0,0,0));
		// Sets the initial horizontal padding; relayout calls centerForm again when the size
		// changes.
		centerForm();

		LinearLayout accountInputLayout = new LinearLayout(getContext());
		accountInputLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0,0,0,0));
		accountInputLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(10),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5));

		RelativeLayout accountContainer = new RelativeLayout(getContext());
		accountContainer.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0,0,0,0));
		ImageView accountInput = new ImageView(getContext());
		accountInput.setImageResource(BaseMethod.getDrawable("id_textin"));
		RelativeLayout.LayoutParams accountInputParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));  
		accountInput.setLayoutParams(accountInputParams);
		accountContainer.addView(accountInput);
		accountInputLayout.addView(accountContainer);

		RelativeLayout accountInnerLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams accountInnerLayoutparams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), LayoutParams.WRAP_CONTENT);  
		accountInnerLayout.setLayoutParams(accountInnerLayoutparams);
		// Left margin of the text area is half the form's spare width plus half the image's spare
		// width. The image is as wide as the form, so at a scale where getScaleSize returns its
		// argument this is (274-220)/2 + (274-220)/2 = 27 + 27 = 54.
		int accountXMargin = (BaseMethod.getScaleSize(formWidth)-accountInnerLayout.getLayoutParams().width)/2;
		accountInnerLayoutparams.leftMargin = accountXMargin+((accountInput.getLayoutParams().width-accountInnerLayout.getLayoutParams().width)/2);
		accountField = new EditText(getContext());
		accountField.setSingleLine();
		accountField.setBackgroundColor(Color.TRANSPARENT);
		accountField.setTextSize(14);
		accountField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
		accountField.setTextColor(Color.WHITE);
		accountField.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		accountInnerLayout.addView(accountField);
		accountField.setHint("請輸入5-20個英文或數字");
		accountField.setHintTextColor(Color.WHITE);
		accountContainer.addView(accountInnerLayout);

		formLayout.addView(accountInputLayout);


		LinearLayout passwordInputLayout = new LinearLayout(getContext());
		passwordInputLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0,0,0,0));
		passwordInputLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5));

		RelativeLayout passwordContainer = new RelativeLayout(getContext());
		passwordContainer.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0,0,0,0));
		ImageView passwordInput = new ImageView(getContext());
		passwordInput.setImageResource(BaseMethod.getDrawable("pass_textin"));
		RelativeLayout.LayoutParams passwordInputParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));  
		passwordInput.setLayoutParams(passwordInputParams);
		passwordContainer.addView(passwordInput);
		passwordInputLayout.addView(passwordContainer);


		RelativeLayout passwordInnerLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams passwordInnerLayoutparams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), LayoutParams.WRAP_CONTENT);  
		passwordInnerLayout.setLayoutParams(passwordInnerLayoutparams);
		int passwordXMargin = (BaseMethod.getScaleSize(formWidth)-passwordInnerLayout.getLayoutParams().width)/2;
		// Same offset rule as the account row: with the same 220 width, the margin is 54 at unit
		// scale.
		passwordInnerLayoutparams.leftMargin = passwordXMargin+((passwordInput.getLayoutParams().width-passwordInnerLayout.getLayoutParams().width)/2);
		passwordField = new EditText(getContext());
		passwordField.setSingleLine();
		passwordField.setBackgroundColor(Color.TRANSPARENT);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setTextColor(Color.WHITE);
		passwordField.setTextSize(14);
		passwordField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));	
		passwordField.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		passwordInnerLayout.addView(passwordField);
		passwordField.setHint("請輸入6-20個英文或數字字元");
		passwordField.setHintTextColor(Color.WHITE);

		passwordContainer.addView(passwordInnerLayout);
		formLayout.addView(passwordInputLayout);

		LinearLayout passwordConfirmInputLayout = new LinearLayout(getContext());
		passwordConfirmInputLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0,0,0,0));
		passwordConfirmInputLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5));

		RelativeLayout passwordConfirmContainer = new RelativeLayout(getContext());
		passwordConfirmContainer.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0,0,0,0));
		ImageView passwordConfirmInput = new ImageView(getContext());
		passwordConfirmInput.setImageResource(BaseMethod.getDrawable("recheck_pass"));
		RelativeLayout.LayoutParams passwordConfirmInputParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));  
		passwordConfirmInput.setLayoutParams(passwordConfirmInputParams);
		passwordConfirmContainer.addView(passwordConfirmInput);
		passwordConfirmInputLayout.addView(passwordConfirmContainer);



		RelativeLayout passwordConfirmInnerLayout = new RelativeLayout(getContext());
		// The confirmation text area is narrower, at 190, so at unit scale its margin becomes
		// (274-190)/2 twice, 42 + 42 = 84.
		RelativeLayout.LayoutParams passwordConfirmInnerLayoutparams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(190), LayoutParams.WRAP_CONTENT);  
		passwordConfirmInnerLayout.setLayoutParams(passwordConfirmInnerLayoutparams);
		int passwordConfirmXMargin = (BaseMethod.getScaleSize(formWidth)-passwordConfirmInnerLayout.getLayoutParams().width)/2;
		passwordConfirmInnerLayoutparams.leftMargin = passwordConfirmXMargin+((passwordConfirmInput.getLayoutParams().width-passwordConfirmInnerLayout.getLayoutParams().width)/2);
		confirmPasswordField = new EditText(getContext());
		confirmPasswordField.setSingleLine();
		confirmPasswordField.setBackgroundColor(Color.TRANSPARENT);
		confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		confirmPasswordField.setTextColor(Color.WHITE);
		confirmPasswordField.setTextSize(14);
		confirmPasswordField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));	
		confirmPasswordField.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		passwordConfirmInnerLayout.addView(confirmPasswordField);
		confirmPasswordField.setHint("請再輸入上述密碼進行確認");
		confirmPasswordField.setHintTextColor(Color.WHITE);

		passwordConfirmContainer.addView(passwordConfirmInnerLayout);
		formLayout.addView(passwordConfirmInputLayout);

		LinearLayout termsLayout = new LinearLayout(getContext());
		// Tick rows have a fixed scaled height of 35, unlike the input rows, which wrap their
		// content.
		LinearLayout.LayoutParams termslayoutparams = new LinearLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));  
		termsLayout.setLayoutParams(termslayoutparams);
		termsLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0));

		// The 36x36 container is the tap target around the 16x16 tick image, which sits 10 units
		// in from its top and left.
		RelativeLayout termsCheckBoxWrapper = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
		termsCheckBox = new ImageView(getContext());
		termsCheckBox.setImageResource(BaseMethod.getDrawable("tick_box"));
		RelativeLayout.LayoutParams termsCheckParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
		termsCheckBox.setLayoutParams(termsCheckParams);
		termsCheckParams.topMargin = BaseMethod.getScaleSize(10);
		termsCheckParams.leftMargin = BaseMethod.getScaleSize(10);

		termsCheckBoxWrapper.addView(termsCheckBox);
		termsLayout.addView(termsCheckBoxWrapper);


		termsLayout.setClickable(true);
		termsCheckBoxWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag first, then picks the image from the new value: "tick_in" when
				// ticked, "tick_box" when not.
				if(termsChecked){
					termsChecked = false;
				}else{
					termsChecked = true;
				}
				if(termsChecked){
					termsCheckBox.setImageResource(BaseMethod.getDrawable("tick_in"));
				}else{
					termsCheckBox.setImageResource(BaseMethod.getDrawable("tick_box"));
				}
			}
		});


		RelativeLayout termsWrapper = BaseMethod.createContainer(87, 36, 0, 0, 0, 0);
		ImageView terms = new ImageView(getContext());
		terms.setImageResource(BaseMethod.getDrawable("member_service"));
		RelativeLayout.LayoutParams termsParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87), BaseMethod.getScaleSize(16));
		terms.setLayoutParams(termsParams);
		termsParams.topMargin = BaseMethod.getScaleSize(10);
		termsWrapper.addView(terms);
		termsWrapper.setClickable(true);
		termsWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slides this page left by baseWidth over 300 ms, firing "afterLeaveRegisterView".
				// The page is not removed here; the web page view is stacked onto the same parent.
				BaseMethod.applyAnimation(RegisterView.this, -baseWidth, 0, 300,"afterLeaveRegisterView");

				WebPageView wpv = new WebPageView(getContext(),"http://www.portal.example/m_services");
				((ViewGroup) RegisterView.this.getParent()).addView(wpv);
			}
		});
		// termsLayout was given a width of scaled formWidth, so this margin always works out to 0.
		termslayoutparams.leftMargin = (BaseMethod.getScaleSize(formWidth)-termsLayout.getLayoutParams().width)/2;
		termsLayout.addView(termsWrapper);
		formLayout.addView(termsLayout);

		LinearLayout privacyLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams privacylayoutparams = new LinearLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));  
		privacyLayout.setLayoutParams(privacylayoutparams);
		privacyLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0));

		RelativeLayout privacyCheckBoxWrapper = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
		privacyCheckBox = new ImageView(getContext());
		privacyCheckBox.setImageResource(BaseMethod.getDrawable("tick_box"));
		RelativeLayout.LayoutParams privacyCheckParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
		privacyCheckBox.setLayoutParams(privacyCheckParams);
		privacyCheckParams.topMargin = BaseMethod.getScaleSize(10);
		privacyCheckParams.leftMargin = BaseMethod.getScaleSize(10);

		privacyCheckBoxWrapper.addView(privacyCheckBox);
		privacyLayout.addView(privacyCheckBoxWrapper);


		privacyLayout.setClickable(true);
		privacyCheckBoxWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(privacyChecked){
					privacyChecked = false;
				}else{
					privacyChecked = true;
				}
				if(privacyChecked){
					privacyCheckBox.setImageResource(BaseMethod.getDrawable("tick_in"));
				}else{
					privacyCheckBox.setImageResource(BaseMethod.getDrawable("tick_box"));
				}
			}
		});


		RelativeLayout privacyWrapper = BaseMethod.createContainer(101, 36, 0, 0, 0, 0);
		ImageView privacy = new ImageView(getContext());
		privacy.setImageResource(BaseMethod.getDrawable("person_agree"));
		RelativeLayout.LayoutParams privacyParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(101), BaseMethod.getScaleSize(16));
		privacy.setLayoutParams(privacyParams);
		privacyParams.topMargin = BaseMethod.getScaleSize(10);
		// Unlike the terms row, the listener is on the 101x16 image itself, not its 101x36
		// wrapper, so only the image area opens the page.
		privacy.setClickable(true);
		privacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseMethod.applyAnimation(RegisterView.this, -baseWidth, 0, 300,"afterLeaveRegisterView");

				WebPageView wpv = new WebPageView(getContext(),"http://www.portal.example/m_privacy");
				((ViewGroup) RegisterView.this.getParent()).addView(wpv);
			}
		});
		privacyWrapper.addView(privacy);
		// As with the terms row, the layout width equals scaled formWidth, so this margin is 0.
		privacylayoutparams.leftMargin = (BaseMethod.getScaleSize(formWidth)-privacyLayout.getLayoutParams().width)/2;
		privacyLayout.addView(privacyWrapper);
		formLayout.addView(privacyLayout);

		LinearLayout loginBtnLayout = new LinearLayout(getContext());
		loginBtnLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0,0,0,0));
		loginBtnLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5));

		RelativeLayout loginBtnContainer = new RelativeLayout(getContext());
		loginBtnContainer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));  
		ImageView loginBtn = new ImageView(getContext());
		loginBtn.setImageResource(BaseMethod.getDrawable("surelogin_btn"));
		RelativeLayout.LayoutParams loginBtnParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(35));  
		loginBtn.setLayoutParams(loginBtnParams);
		loginBtn.setClickable(true);
		loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isActive is set at once so a second tap is ignored until a reply listener or a
				// failed check clears it.
				if(isActive==false){
					isActive = true;
					// Any empty field or unticked box stops submission. If a box is unticked, the
					// consent alert wins. With both boxes ticked, an empty field gets the same
					// re-enter-password alert as a mismatch.
					if(accountField.getText()==null || accountField.getText().length()<=0 
							|| passwordField.getText()==null || passwordField.getText().length()<=0 
							|| confirmPasswordField.getText()==null || confirmPasswordField.getText().length()<=0
							|| termsChecked == false || privacyChecked == false){
						if(termsChecked==false || privacyChecked == false){
							isActive = false;
							BaseMethod.newAlertDialog("錯誤", "請勾選會員服務條款及個人資料同意書");
						}else{
							isActive = false;
							BaseMethod.newAlertDialog("錯誤", "請再次確認密碼");
						}

					}else{
						// Plain string equality. On a match, isActive stays true after the request
						// is sent, until a reply or permission listener resets it.
						if(passwordField.getText().toString().equals(confirmPasswordField.getText().toString())){
							submitRegistration();
							hideKeyboard();

						}else{
							isActive = false;
							BaseMethod.newAlertDialog("錯誤", "請再次確認密碼");
						}
					}
				}
			}
		});
		loginBtnContainer.addView(loginBtn);
		loginBtnLayout.addView(loginBtnContainer);
		formLayout.addView(loginBtnLayout);	

		contentScroll.addView(formLayout);
	}

	private void hideKeyboard(){
		// Asks the input method to drop the soft keyboard for each field's window after
		// submitting.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountField.getWindowToken(), 0);  
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);  
		imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);  
	}

	@Override
	protected void relayout(){
		// Lets the base panel recompute its own sizes first, since centerForm reads the updated
		// width.
		super.relayout();
		centerForm();
	}

	@Override
	public void goBack() {
		// Unregisters only the registration reply receivers, through the local broadcast manager;
		// the permission listeners stay until the view is detached.
		super.goBack();
		for(int i=0;i<registerReceivers.size();++i){
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(registerReceivers.get(i));
		}
	}

	//註冊
	void submitRegistration(){
		// Does no checks of its own: the submit handler validates before calling it, while the
		// permission grant listener calls it directly.
		PlatformApi.registerAccount(accountField.getText().toString(),passwordField.getText().toString());
	}

	@Override
	protected void onDetachedFromWindow() {
		// On detach, both receiver lists are passed to BaseMethod.removeReceiver, so no listener
		// still refers to this view.
		super.onDetachedFromWindow();
		if (permissionReceivers.size()>0) {  
			for (BroadcastReceiver subscriber : permissionReceivers) {  
				BaseMethod.removeReceiver(subscriber);
			}
		}
		for (BroadcastReceiver subscriber : registerReceivers) {
			BaseMethod.removeReceiver(subscriber);
		}
	}
}
