/*
 * Runs the SMS verification form for a phone number in one of three modes. Primary mode lets the
 * user type a number and pick a country dial code, while secondary and tertiary modes show the
 * number from the account JSON read-only. The send button calls PlatformApi.validateAccount to
 * send a code, and the submit button calls PlatformApi.checkValidateCode. Both calls send
 * countryCode and pass true for the verify flag only in secondary mode. On success, proceed either
 * opens a new primary-mode page (tertiary) or pops to depth two, and goBack picks its pop depth
 * from the mode and the "auth" value.
 */
package com.fenranix.lib.provision.account.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.login.PagePanel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ui.list.picker.PickerDialog;
import ui.list.picker.PickerItem;

public class PhoneVerifyPage extends PagePanel {
	/**
	 * Modes are compared by value. Any other number builds no header button and adds no mobile
	 * field to the form.
	 */
	public static int MODE_PRIMARY=1, MODE_SECONDARY=2, MODE_TERTIARY=3;	
	private int mode;
	private EditText accountField;
	private int fieldWidth = 274;
	/**
	 * This dial code is sent with every request. It starts at 886 to match the label set in
	 * getMobileCountryView.
	 */
	private int countryCode = 886;
	/**
	 * This label is created only in primary mode, so it stays null in the other modes.
	 */
	private TextView countryText;
	private EditText mobileField;
	private EditText verifyCodeField;
	private LinearLayout container;
	/**
	 * Set only in goBack, from an "auth" value of "1".
	 */
	private boolean authorized;
	private JSONObject accountInfo;
	private Context context;

	/**
	 * The "info" key and mobileField are read right after buildLayout(), because that call is
	 * what creates mobileField and countryText. Any failure here, such as a missing "info" object,
	 * is caught and only printed.
	 */
	public PhoneVerifyPage(Context context, JSONObject accountInfo , int mode) {
		super(context);
		this.context = context;
		this.mode = mode;
		this.accountInfo = accountInfo;	
		ImageView icon = this.createIconView(BaseMethod
				.getDrawable("account_att_tittle"), 157, 27);
		this.addHeader(true, icon, true);
		this.buildLayout();
		if(this.accountInfo != null){
			try{				
				// These values come from the nested "info" object and replace the top-level
				// "country" and "mobile" that buildLayout read. optInt gives 0 when "country" is
				// absent, so countryCode then becomes 0.
				JSONObject akaInfo = this.accountInfo.optJSONObject("info");			
				// This call only updates countryCode and the label.
				setCountry(akaInfo.optInt("country"));
				mobileField.setText(akaInfo.optString("mobile"));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		Animation animLeftToLeft = AnimationUtils.loadAnimation(context,
				BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animLeftToLeft, null);
	}
	private void submitVerifyCode(final String account, String verifyCode){	
		boolean isAkaPassVerify = false;
		// Only secondary mode sends true as the verify flag; primary and tertiary send false.
		if(this.mode == MODE_SECONDARY){
			isAkaPassVerify = true;
		}
		
		PlatformApi.checkValidateCode(Session.getUserName()
				, account, String.valueOf(this.countryCode), isAkaPassVerify, verifyCode, new ApiCallBack() {
					
					@Override
					public void run() {
						// The reply's "info" string is parsed as JSON. Status "0" counts as
						// success and passes its message on, while any other status shows the
						// message as an error. A parse failure is only printed, so the user sees
						// nothing.
						String result = this.getInfo().get("info");
						try {
							JSONObject resultMessage = new JSONObject(result);
							String status = resultMessage.optString("status");
							String message = resultMessage.optString("message");
							if(status.equals("0")){
								showMessageAndProceed(account, message);
							} else {
								showError(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				});
	}
	/**
	 * Any code is stored, even one not listed, and an unlisted code leaves the label empty. For
	 * example, setCountry(81) gives countryCode 81 and an empty label.
	 */
	private void setCountry(int country){
		String countryName="";
		switch(country){
		case 886:
			countryName = "台灣";
			break;
		case 852:
			countryName = "香港";
			break;
		case 853:
			countryName = "澳門";
			break;
		case 65:
			countryName = "新加坡";
			break;
		case 60:
			countryName = "馬來西亞";
			break;
		}
		countryCode = country;
		// countryText exists only in primary mode, so in the other modes only countryCode changes.
		if(countryText!=null){
			countryText.setText(countryName);
		}
	}
	
	private void sendSmsCode(String mobile){
		// parameters are username, account, countryCode, isAkaPassVerify, 
		// passCode (null here)
		
		boolean isAkaPassVerify = false;
		if (this.mode == MODE_SECONDARY){
			isAkaPassVerify = true;
		}
		// This only asks for a code to be sent. The code itself is checked later by
		// submitVerifyCode.
		PlatformApi.validateAccount(Session.getUserName()
				, mobile, String.valueOf(this.countryCode), isAkaPassVerify, null,  new ApiCallBack() {
				
				@Override
				public void run() {
					String result = this.getInfo().get("info");					
					try {
						JSONObject resultMessage = new JSONObject(result);
						String status = resultMessage.optString("status");
						if(status.equals("0")){
							BaseMethod.newAlertDialog("訊息", "請將簡訊收到的驗證碼輸入下方的欄位中");
						} else {
							String message = resultMessage.optString("message");
							BaseMethod.newAlertDialog("錯誤", message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
	}
	private void showMessageAndProceed(final String account, String message){
		// Primary mode proceeds at once and never shows the server message. The other modes first
		// show the message when it is non-empty, and proceed only after the button is pressed.
		if(this.mode != MODE_PRIMARY){
			if(message!=null && message.length()>0){					
				AlertDialog alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setMessage(message)
				.setPositiveButton("確定", (new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
						proceed();
					}
				})).create();
				// The window is made unfocusable before show, given the activity's system UI
				// flags, then made focusable again. This order keeps the dialog from resetting the
				// activity's system bar state. context must be an Activity, or the cast fails.
				alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				alert.show();
				alert.getWindow().getDecorView()
						.setSystemUiVisibility(
								((Activity)context).getWindow()
										.getDecorView().getSystemUiVisibility());
				alert.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				this.proceed();
			}			
		} else {
			this.proceed();
		}
	}
	private void showError(String message){
		BaseMethod.newAlertDialog("錯誤", message);
	}
	
	private RelativeLayout getMobileCountryView(){
		// The select-bar image and the country label sit in a 100 by 35 scaled box, moved right by
		// a scaled 70, and a tap anywhere in the box opens the picker. This method also assigns
		// countryText, which setCountry needs.
		RelativeLayout countryView = new RelativeLayout(context);
		RelativeLayout.LayoutParams pickerViewLayoutParams = new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(100), BaseMethod.getScaleSize(35));	
		pickerViewLayoutParams.leftMargin = BaseMethod.getScaleSize(70);
		countryView.setLayoutParams(pickerViewLayoutParams);
		
		ImageView selectBtn = new ImageView(context);
		selectBtn.setImageResource(BaseMethod
				.getDrawable("account_phone_selectbar"));
		selectBtn.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		countryView.addView(selectBtn);
		countryView.setClickable(true);
		countryView.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					showCountryPicker();					
				}
		});		
		countryText = new TextView(context);
		countryText.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));		
		countryText.setTextColor(Color.BLACK);
		countryText.setTextSize(14);
		countryText.setText("台灣");
		countryText.setPadding(BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
		countryView.addView(countryText);
		return countryView;
	}
	
	private void centerForm(){
		contentScroll.setPadding((this.width - BaseMethod.getScaleSize(this.fieldWidth))/2, 0, 0, 0);
	}
	
	/**
	 * Builds the whole form. It must run before anything that touches mobileField or
	 * countryText.
	 */
	private void buildLayout() {		
		this.container = new LinearLayout(context);
		this.container.setOrientation(LinearLayout.VERTICAL);		
		this.container.setLayoutParams(BaseMethod.initLinearLayoutParams(
				BaseMethod.getScaleSize(this.fieldWidth),
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		
		this.centerForm();
		// The header button image depends on the mode: one image for secondary and tertiary,
		// another for primary.
		BaseMethod.initAccountField(accountField, this.fieldWidth, container);
		
		if(mode==MODE_SECONDARY || mode==MODE_TERTIARY){
			BaseMethod.initButton(BaseMethod
					.getDrawable("att_phone_2"), this.fieldWidth, null, this.container);
		} else if (mode == MODE_PRIMARY){
			BaseMethod.initButton(BaseMethod
					.getDrawable("att_phone_1"), this.fieldWidth, null, this.container);
			
		}

		// mobileField is created in every mode, since both click handlers read it.
		mobileField = new EditText(context);
		mobileField.setSingleLine();
		if(this.mode==MODE_PRIMARY){
			RelativeLayout countryView = getMobileCountryView();			
			BaseMethod.inputMobileField(BaseMethod
					.getDrawable("account_att__16"),
					this.fieldWidth, mobileField, false,
					this.container, 100,countryView);
		} else if(mode==MODE_SECONDARY || mode==MODE_TERTIARY){
			if(accountInfo!=null){
				// This reads the top-level "country" and "mobile". The constructor then replaces
				// them with the nested "info" values when those are present.
				countryCode = accountInfo.optInt("country");
				mobileField.setText(accountInfo.optString("mobile"));
			}
			mobileField.setEnabled(false);
			BaseMethod.inputField(BaseMethod.getDrawable("phonev2_1"),
					this.fieldWidth, mobileField, false,
					this.container, 140);
		}
		
		
		OnClickListener sendSmsCode = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Send sms code to mobile
				String mobile = mobileField.getText().toString();
				// getText().toString() gives an empty string rather than null, so in practice this
				// tests for an empty field.
				if(mobile!=null && mobile.length()>0){
					sendSmsCode(mobile);
				} else {
					BaseMethod.newAlertDialog("錯誤", "請輸入手機號碼");
				}
			}
		};
		BaseMethod.initButton(BaseMethod
				.getDrawable("account_att__21"), this.fieldWidth, sendSmsCode, this.container);		
		
		verifyCodeField = new EditText(context);	
		verifyCodeField.setSingleLine();
		BaseMethod.inputField(BaseMethod
			.getDrawable("account_verifycode_field"), this.fieldWidth, verifyCodeField, false, this.container, 180);
		
		
		OnClickListener submitVerifyCode = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mobile = mobileField.getText().toString();
				String verifyCode = verifyCodeField.getText().toString();
				// Both the number and the code must be non-empty before any request is made.
				if(mobile!=null && mobile.length()>0 && verifyCode!=null && verifyCode.length()>0 ){
					submitVerifyCode(mobile,verifyCode);
				} else {					
					BaseMethod.newAlertDialog("錯誤", "請輸入驗證碼");
				}
				
			}
		};
		BaseMethod.initButton(BaseMethod
				.getDrawable("account_att__34"), this.fieldWidth, submitVerifyCode, this.container);		

		this.contentScroll.addView(this.container);		
	}

	private void proceed(){
		
		// After a tertiary success, a primary-mode page opens where a number can be typed. It gets
		// {"auth":1}, so its goBack pops to depth three. Because that object has no "info", the
		// new page keeps countryCode 886 and an empty mobile field.
		if(mode == MODE_TERTIARY){
			JSONObject authInfo = new JSONObject();
			try{
				authInfo.put("auth", new Integer(1));
			} catch(Exception e){
				e.printStackTrace();
			}
			BaseMethod.openView(this, new PhoneVerifyPage(context,authInfo,MODE_PRIMARY));
		} else {
			// Primary and secondary modes pop to depth two after a successful check.
			popToDepthTwo();
		}		
	}
	
	/**
	 * Each entry passes its dial code to setCountry, which updates both countryCode and the label.
	 */
	private void showCountryPicker(){
		List<PickerItem> li = new ArrayList<PickerItem>();
		li.add(new PickerItem("台灣(+886)", new PickerItem.OnPickListener() {

			@Override
			public void onPick() {
				setCountry(886);				
			}			

		}));
		li.add(new PickerItem("香港(+852)", new PickerItem.OnPickListener() {

			@Override
			public void onPick() {
				setCountry(852);							
			}			

		}));
		li.add(new PickerItem("澳門(+853)", new PickerItem.OnPickListener() {

			@Override
			public void onPick() {
				setCountry(853);				
			}			

		}));
		li.add(new PickerItem("新加坡(+65)", new PickerItem.OnPickListener() {

			@Override
			public void onPick() {
				setCountry(65);			
			}			

		}));
		li.add(new PickerItem("馬來西亞(+60)", new PickerItem.OnPickListener() {

			@Override
			public void onPick() {				
				setCountry(60);		
			}
			
		}));			
	
		PickerDialog.show(context, "國碼",li);
	}
	
	
	@Override
	protected void slideInView(ViewGroup nextView) {
		super.slideInView(nextView);
		// This makes the security page read its auth status again when it comes back into view.
		if (nextView instanceof AccountSecurityView) {
			AccountSecurityView nextPage = (AccountSecurityView) nextView;
			nextPage.reloadAuthStatus();
		}
	}
	@Override
	protected void relayout(){
		super.relayout();
		this.centerForm();
	}
	
	@Override
	public void goBack(){
		// Secondary and tertiary pages go back one step. A primary page pops to depth three when
		// accountInfo has "auth" equal to "1" (optString turns the integer 1 into "1"); otherwise
		// it pops to depth two.
		if(this.mode==MODE_SECONDARY || this.mode==MODE_TERTIARY){			
			super.goBack();
		} else {
			if (accountInfo != null) {
				String auth = this.accountInfo.optString("auth");
				if(auth!=null && auth.equals("1")){
					this.authorized = true;
				}
			}
			// authorized is never reset, so once it is set it stays true for later goBack calls.
			if (authorized) {			
				super.popToDepthThree();
			} else {
				super.popToDepthTwo();
			}
		}
	}
	@Override
	public void popToDepthTwo(){
		super.popToDepthTwo();
	}
	
}
