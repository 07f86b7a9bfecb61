/*
 * Builds a scrollable login form with account and password fields, remember-password and
 * auto-login toggles and a login image button, pre-filled from AccountStore. Tapping the button
 * sets the inherited isActive guard, checks both fields and calls PlatformApi.loginAccount. The
 * outcome arrives later as broadcast notifications. The 'api_sdkuser_login_account' listener
 * clears the guard, then either shows an error dialog or records the session, saves the toggles
 * and credentials and fires 'afterLoginAccount'. The permission receiver repeats the login call,
 * and the reject receiver clears the guard with an alert.
 */
package com.fenranix.lib.provision.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountLoginView extends PagePanel{
	private Context context;
	private EditText usernameField;
	private EditText passwordField;
	private ImageView rememberIcon;
	private ImageView autoLoginIcon;
	/**
	 * Whether the password is persisted on a successful login; when false the result listener
	 * saves an empty string instead. Switching auto-login on forces it to true.
	 */
	private boolean rememberPassword;
	/**
	 * While true, the remember toggle cannot be changed by tapping its box.
	 */
	private boolean autoLogin;
	
	private LinearLayout rootLayout;
	
	/**
	 * Receivers registered in the constructor; goBack and onDetachedFromWindow remove them.
	 */
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	
	/**
	 * Unscaled width of the form column; every row and background image is sized from
	 * BaseMethod.getScaleSize(formWidth).
	 */
	private int formWidth = 274;
	
	// centers the form horizontally inside the content area
	private void centerForm() {
		// Left padding is half the leftover width. For example, a panel 374 wide with a scale of 1
		// gives (374 - 274) / 2 = 50. A panel narrower than the form gives negative padding.
		contentScroll.setPadding((this.width - BaseMethod.getScaleSize(formWidth)) / 2, 0, 0, 0);
	}
	
	@Override
	protected void relayout() {
		super.relayout();
		// Runs after the parent's relayout, so the padding follows the current width rather than
		// the width seen when buildForm ran.
		centerForm();
	}
	
	public AccountLoginView(Context context) {
		super(context);
		this.context = context;
		
		ImageView imgTitle = this.createIconView(BaseMethod.getDrawable("icanmember_login_title"), 164, 27);
		addHeader(true, imgTitle, true);
		
		// Must run before the saved values below are applied, because it creates both fields and
		// both tick icons.
		this.buildForm();
		
		BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right")), null);
		
		// A saved account is written only when non-null; the saved password is written
		// unconditionally.
		String username = AccountStore.getInstance(context).getSavedAccount();
		if (username != null) {
			usernameField.setText(username);
		}
		String password = AccountStore.getInstance(context).getSavedPassword();
		passwordField.setText(password);
		
		// A missing preference (null) defaults to true for both toggles. The icon is then set to
		// match, replacing the unticked image that buildForm installed.
		rememberPassword = true;
		Boolean savedRemember = AccountStore.getInstance(context).getRememberPassword();
		if (savedRemember != null) {
			rememberPassword = savedRemember;
		}
		if (rememberPassword) {
			this.rememberIcon.setImageResource(BaseMethod.getDrawable("tick_in"));
		} else {
			this.rememberIcon.setImageResource(BaseMethod.getDrawable("tick_box"));
		}
		
		this.autoLogin = true;
		Boolean savedAutoLogin = AccountStore.getInstance(context).getAutoLogin();
		if (savedAutoLogin != null) {
			this.autoLogin = savedAutoLogin;
		}
		
		if (this.autoLogin) {
			this.autoLoginIcon.setImageResource(BaseMethod.getDrawable("tick_in"));
		} else {
			this.autoLoginIcon.setImageResource(BaseMethod.getDrawable("tick_box"));
		}
		// Handles the login result. The password to persist is read from the field when the
		// response arrives, not when it was submitted, and is blanked if remember is off.
		this.receivers.add(BaseMethod.listenNotification("api_sdkuser_login_account", new ApiCallBack() {
			@Override
			public void run() {
				String p = passwordField.getText().toString();
				if (!rememberPassword) {
					p = "";
				}
				// Clears the guard set by the login button so another submission is possible,
				// whatever the outcome.
				isActive = false;
				
				BaseMethod.hideProgressDialog();
				
				Log.w("provision", "after api");
				JSONObject parsedObj = PlatformApi.parseInfo(getInfo());
				
				if (parsedObj==null) {
					BaseMethod.newAlertDialog("錯誤", "無法登入，請稍後再試");
				} else if (parsedObj.optString("error") != null && parsedObj.optString("error").length() >0 && parsedObj.optString("error").equals("true")) {
					BaseMethod.newAlertDialog("錯誤", "登入發生異常，請稍後再試");
				} else {
					// A missing status also becomes an empty string, which is not '0', so it is
					// treated as a failure and the server message, possibly empty, is shown.
					if (parsedObj.optString("status") != null && !parsedObj.optString("status").equals("0")) {
						Log.e("provision", "guest status:"+ parsedObj.optString("status"));
						BaseMethod.newAlertDialog("錯誤", parsedObj.optString("message") );
					} else {
		          	    // Precondition: a status-0 response must carry an info object, since
		          	    // optJSONObject returns null when it is absent.
		          	    String account = parsedObj.optJSONObject("info").optString("account");
		                // Here this is the ApiCallBack, so getInfo() returns the notification
		                // payload rather than anything on the panel.
		                Session.setLogin(account, Session.LoginType.ICAN_USER, this.getInfo().get("info"));
		                AccountStore.getInstance(context).setRememberPassword(rememberPassword);
		                AccountStore.getInstance(context).setAutoLogin(autoLogin);
		                // p is the empty string when remember was off, so only the account
		                // survives in that case.
		                AccountStore.getInstance(context).saveAccount(account, p);
		                BaseMethod.showLoginMessage();
						
		                // Billing setup failures are swallowed, so they cannot stop the
		                // afterLoginAccount notification that follows.
		                try {
							BaseMethod.getInAppBilling().getBillingHelper().init(BaseMethod.getInAppBilling()._appKey);
						} catch (Exception e) {
							
						}
						// Listeners receive the same raw info payload that was handed to
						// Session.setLogin.
						BaseMethod.fireNotification("afterLoginAccount", this.getInfo().get("info"));
					}
				}
			}
		}));
		
	}
	
	private void buildForm() {
		this.rootLayout = new LinearLayout(this.context);
		this.rootLayout.setOrientation(LinearLayout.VERTICAL);
		// The root column has a fixed scaled width; centering comes from the scroll view's
		// padding, not from gravity.
		this.rootLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(formWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0,0,0,0));
		
		// Uses this.width as it stands during construction; relayout recomputes the padding later.
		this.centerForm();
		
		//id
		LinearLayout wrapper1 = new LinearLayout(this.context);
		wrapper1.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0,0,0,0));
		wrapper1.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(10),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5));
		RelativeLayout container1 = new RelativeLayout(this.context);
	    container1.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
	    
	    ImageView img1 = new ImageView(this.context);
	    img1.setImageResource(BaseMethod.getDrawable("id_textin"));
	    // Background image for the account row, 274 by 35 before scaling.
	    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth),BaseMethod.getScaleSize(35));
	    img1.setLayoutParams(layoutParams1);
	    
	    container1.addView(img1); 
	    wrapper1.addView(container1);
	    
	    RelativeLayout container11 = new RelativeLayout(this.context);
	    // The text field sits over the image and is narrower, 220 before scaling.
	    RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220),LayoutParams.WRAP_CONTENT);
	    container11.setLayoutParams(layoutParams11);
	    
	    //container margin
	    int p1 = (BaseMethod.getScaleSize(formWidth) - container11.getLayoutParams().width)/2;
	    // With a scale of 1, p1 = (274 - 220) / 2 = 27 and the second term is also 27. leftMargin
	    // is therefore 54, and the 220-wide field ends at x = 274, flush with the image's right
	    // edge. Setting the margin after setLayoutParams still works because the view holds this
	    // same params object.
	    layoutParams11.leftMargin = p1 + (img1.getLayoutParams().width - container11.getLayoutParams().width)/2;
	    
	    this.usernameField = new EditText(this.context);
	    this.usernameField.setSingleLine();
	    // A transparent background lets the row image show through behind the text.
	    this.usernameField.setBackgroundColor(Color.TRANSPARENT);
	    this.usernameField.setTextSize(14f);
	    this.usernameField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
	    this.usernameField.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams formEmailParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	usernameField.setLayoutParams(formEmailParams);

    	container11.addView(usernameField);
    	
	    // Added after img1, so the field is drawn on top of the image in the RelativeLayout.
	    container1.addView(container11);
	    
	    this.rootLayout.addView(wrapper1);
	    
	    //pass
		LinearLayout wrapper2 = new LinearLayout(this.context);
		wrapper2.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0,0,0,0));
		wrapper2.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5));
		RelativeLayout container2 = new RelativeLayout(this.context);
	    container2.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
	    
	    ImageView img2 = new ImageView(this.context);
	    img2.setImageResource(BaseMethod.getDrawable("pass_textin"));
	    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth),BaseMethod.getScaleSize(35));
	    img2.setLayoutParams(layoutParams2);
	    
	    container2.addView(img2); 
	    wrapper2.addView(container2);
	    
	    RelativeLayout container22 = new RelativeLayout(this.context);
	    RelativeLayout.LayoutParams layoutParams22 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220),LayoutParams.WRAP_CONTENT);
	    container22.setLayoutParams(layoutParams22);
	    
	    //container margin
	    int p2 = (BaseMethod.getScaleSize(formWidth) - container22.getLayoutParams().width)/2;
	    // Same arithmetic as the account row, giving 54 at a scale of 1.
	    layoutParams22.leftMargin = p2 + (img2.getLayoutParams().width - container22.getLayoutParams().width)/2;
	    
	    this.passwordField = new EditText(this.context);
	    this.passwordField.setSingleLine();
	    this.passwordField.setBackgroundColor(Color.TRANSPARENT);
	    // Masks the typed characters; getText still returns the plain password.
	    this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    this.passwordField.setTextSize(14f);
	    this.passwordField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
	    this.passwordField.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams formPassParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	passwordField.setLayoutParams(formPassParams);

    	container22.addView(passwordField);
    	
	    container2.addView(container22);
	    
	    this.rootLayout.addView(wrapper2);
	    
	    //remember me
	    LinearLayout rememberLayout = new LinearLayout(this.context);
	    rememberLayout.setOrientation(LinearLayout.HORIZONTAL);
	    // The row is 274 by 40, scaled. Its four cells total 36 + 87 + 36 + 87 = 246, and
	    // CENTER_HORIZONTAL centers them within the row.
	    LinearLayout.LayoutParams rpLayoutParams = new LinearLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(40));
	    rememberLayout.setLayoutParams(rpLayoutParams);
	    rememberLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(0));
	    rememberLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    LinearLayout rpDiv1 = new LinearLayout(this.context);
	    rpDiv1.setOrientation(LinearLayout.HORIZONTAL);
	    LinearLayout.LayoutParams layoutParams1a = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    rpDiv1.setLayoutParams(layoutParams1a);
	    
	    RelativeLayout icon1wrapper = BaseMethod.createContainer(36, 36, 0,0,0,0);
	    this.rememberIcon = new ImageView(this.context);
	    this.rememberIcon.setImageResource(BaseMethod.getDrawable("tick_box"));
	    RelativeLayout.LayoutParams check1Para = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16),BaseMethod.getScaleSize(16));
	    this.rememberIcon.setLayoutParams(check1Para);
	    check1Para.topMargin = BaseMethod.getScaleSize(10);
	    // The 16-square tick is offset 10 from the top and left of its 36-square tap area.
	    check1Para.leftMargin = BaseMethod.getScaleSize(10);
	    icon1wrapper.addView(this.rememberIcon);    
	    rememberLayout.addView(icon1wrapper);
	    
	    rememberLayout.setClickable(true);
	    
	    // Does nothing while auto-login is on, which keeps the rule that auto-login implies a
	    // stored password.
	    icon1wrapper.setOnClickListener(new View.OnClickListener(){
        	@Override
	  		public void onClick(View v) {
        		if (!autoLogin) {
        			if (rememberPassword) {
    	  	    		rememberPassword = false;
    	  	    	} else {
    	  	    		rememberPassword = true;
    	  	    	}
    	  	    	if (rememberPassword) {
    	  	    		rememberIcon.setImageResource(BaseMethod.getDrawable("tick_in"));
    	  	    	} else {
    	  	    		rememberIcon.setImageResource(BaseMethod.getDrawable("tick_box"));
    	  	    	}
        		}
	  		}
        });
	    
	    
	    // Label cell. It is clickable but has no listener, so tapping the text does not toggle the
	    // box.
	    RelativeLayout titleWrapper = BaseMethod.createContainer(87, 36, 0,0,0,0);
	    TextView title = new TextView(this.context);
	    title.setText("記住密碼");
	    title.setTextColor(Color.DKGRAY);
        title.setTextSize(13f);
        check1Para = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87),BaseMethod.getScaleSize(16));
        title.setLayoutParams(check1Para);
        check1Para.topMargin = BaseMethod.getScaleSize(10);
	    titleWrapper.addView(title);
	    
	    titleWrapper.setClickable(true);
	    
	    // Both widths are the scaled 274, so marginLR is 0.
	    int marginLR = (BaseMethod.getScaleSize(formWidth) - rpLayoutParams.width)/2;
	    rpLayoutParams.leftMargin = marginLR;
	    
	    rpDiv1.addView(titleWrapper);
	    
	    rememberLayout.addView(rpDiv1);
	    
	    
	    LinearLayout rpDiv2 = new LinearLayout(this.context);
	    rpDiv2.setOrientation(LinearLayout.HORIZONTAL);
	    LinearLayout.LayoutParams layoutParams2a = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    rpDiv2.setLayoutParams(layoutParams2a);
	    
	    RelativeLayout icon2wrapper = BaseMethod.createContainer(36, 36, 0,0,0,0);
	    this.autoLoginIcon = new ImageView(this.context);
	    this.autoLoginIcon.setImageResource(BaseMethod.getDrawable("tick_box"));
	    RelativeLayout.LayoutParams check2Para = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16),BaseMethod.getScaleSize(16));
	    this.autoLoginIcon.setLayoutParams(check2Para);
	    check2Para.topMargin = BaseMethod.getScaleSize(10);
	    check2Para.leftMargin = BaseMethod.getScaleSize(10);
	    icon2wrapper.addView(this.autoLoginIcon);    
	    rememberLayout.addView(icon2wrapper);
	    
	    rememberLayout.setClickable(true);
	    
	    // Toggles auto-login. Turning it on also forces remember on and ticks that box; turning it
	    // off leaves remember unchanged.
	    icon2wrapper.setOnClickListener(new View.OnClickListener(){
        	@Override
	  		public void onClick(View v) {
	  	    	if (autoLogin) {
	  	    		autoLogin = false;
	  	    	} else {
	  	    		autoLogin = true;
	  	    	}
	  	    	if (autoLogin) {
	  	    		autoLoginIcon.setImageResource(BaseMethod.getDrawable("tick_in"));
	  	    	} else {
	  	    		autoLoginIcon.setImageResource(BaseMethod.getDrawable("tick_box"));
	  	    	}
	  	    	if (autoLogin) {
	  	    		rememberPassword = true;
	  	    		rememberIcon.setImageResource(BaseMethod.getDrawable("tick_in"));
	  	    	}
	  		}
        });
	    
	    
	    RelativeLayout title2Wrapper = BaseMethod.createContainer(87, 36, 0,0,0,0);
	    TextView title2 = new TextView(this.context);
	    title2.setText("自動登入");
	    title2.setTextColor(Color.DKGRAY);
	    title2.setTextSize(13f);
        check2Para = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87),BaseMethod.getScaleSize(16));
        title2.setLayoutParams(check2Para);
        check2Para.topMargin = BaseMethod.getScaleSize(10);
        title2Wrapper.addView(title2);
	    
        title2Wrapper.setClickable(true);
	    
	    // Assigns the same zero margin again to the same params object.
	    rpLayoutParams.leftMargin = marginLR;
	    
	    rpDiv2.addView(title2Wrapper);
	    
	    rememberLayout.addView(rpDiv2);
	    
	    
	    this.rootLayout.addView(rememberLayout);
	    
	    
	    //login button wrapper
	    LinearLayout btnLayout = new LinearLayout(this.context);
	    btnLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0,0,0,0));
	    btnLayout.setPadding(BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5),BaseMethod.getScaleSize(0),BaseMethod.getScaleSize(5));
	    RelativeLayout container3 = new RelativeLayout(this.context);
	    container3.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	    
	    ImageView img3 = new ImageView(this.context);
	    img3.setImageResource(BaseMethod.getDrawable("login_btn"));
	    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(formWidth), BaseMethod.getScaleSize(40));
	    img3.setLayoutParams(layoutParams3);
	    img3.setClickable(true);
	    // isActive blocks repeated taps while a request is pending. The empty-input path, the
	    // result listener and the reject receiver each set it back to false.
	    img3.setOnClickListener(new View.OnClickListener(){
        	@Override
	  		public void onClick(View v) {
	  	    	//submit
	  	    	
	  	    	if (!isActive) {
	  	    		isActive = true;
	  	    		// Both fields must be non-empty; whitespace counts as content.
	  	    		if (usernameField.getText() == null || usernameField.getText().length()==0 || passwordField.getText() == null || passwordField.getText().length()==0) {
	  	    			isActive = false;
		  	    		BaseMethod.newAlertDialog("訊息", "請輸入帳號及密碼");
		  	    	} else {
		  	    		// The progress dialog opened here is closed by the result listener or by
		  	    		// one of the two receivers below.
		  	    		BaseMethod.showProgressDialog("請稍候");
		  	    		hideKeyboard();
		  	    		submitLogin();
		  	    	}
	  	    	}
	  		}
        });
	    container3.addView(img3); 
	    btnLayout.addView(container3);
	    this.rootLayout.addView(btnLayout);
	    
	    this.contentScroll.addView(this.rootLayout);
	}
	
	private void hideKeyboard() {
		// Hides the keyboard for each field's window token, since either field may hold focus.
		InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.usernameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(this.passwordField.getWindowToken(), 0);
	}
	
	@Override
	public void goBack() {
		super.goBack();
		// Unregisters only the listed receivers through the local broadcast manager; the two
		// receiver fields are removed only in onDetachedFromWindow.
		for (int i = 0; i < receivers.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
		}
	}
	
	void submitLogin() {
  	    // Sends the current field text. The response comes back through the
  	    // 'api_sdkuser_login_account' notification handled in the constructor.
  	    PlatformApi.loginAccount(usernameField.getText().toString(), passwordField.getText().toString());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the two receiver fields as well as the listed receivers, so no notification
		// reaches the panel after it leaves the window.
		BaseMethod.removeReceiver(this.loginReceiver);
		BaseMethod.removeReceiver(this.unauthorizedReceiver);
		for (int i = 0; i < receivers.size(); i++) {
			BaseMethod.removeReceiver(receivers.get(i));
		}
	}
	
	
	/**
	 * Field initializers run before the constructor body, so this receiver exists as soon as the
	 * panel is built. On the permission notification it closes the progress dialog and repeats the
	 * submitLogin call with whatever the fields hold then. isActive stays true until the result
	 * arrives.
	 */
	BroadcastReceiver loginReceiver = BaseMethod.listenNotification(PlatformApi.LOGIN_ACCOUNT_PERMISSION, new ApiCallBack() {
		@Override
		public void run() {
			BaseMethod.hideProgressDialog();
			PlatformApi.loginAccount(usernameField.getText().toString(), passwordField.getText().toString());
		}
	});
	
	/**
	 * Rejection ends the attempt: the guard is cleared so the user can retry, and an alert says
	 * that permission to read phone information was not granted.
	 */
	BroadcastReceiver unauthorizedReceiver = BaseMethod.listenNotification(PlatformApi.LOGIN_ACCOUNT_REJECT, new ApiCallBack() {
		@Override
		public void run() {
			isActive = false;
			BaseMethod.hideProgressDialog();
			BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
		}
	});
}
