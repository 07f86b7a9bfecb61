/*
 * Shows the phone-authentication choice page: a read-only mobile number taken from the account
 * JSON, plus two buttons that each open a PhoneVerifyPage in a different mode with the same JSON.
 * The constructor adds the header, builds the form inside contentScroll and slides the page in
 * from the right. relayout centers the form again whenever the panel is laid out. slideInView
 * refreshes an AccountSecurityView when one becomes the next page.
 */
package com.fenranix.lib.provision.account.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.login.PagePanel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhoneMethodPage extends PagePanel {
	private EditText accountField;
	private int fieldWidth = 274;	
	private LinearLayout container;
	private Context context;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private JSONObject info;
	
	
	
	/**
	 * info must not be null, because buildLayout reads it without a check.
	 */
	public PhoneMethodPage(Context context,JSONObject info) {
		super(context);
		this.context = context;
		this.info = info;
		ImageView icon = this.createIconView(BaseMethod
				.getDrawable("account_att_tittle"), 157, 27);
		this.addHeader(true, icon, true);
		this.buildLayout();
		Animation animLeftToLeft = AnimationUtils.loadAnimation(context,
				BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animLeftToLeft, null);
	}
	
	private void centerForm(){
		// The left padding is half the width left over beside the scaled form. For example, a
		// width of 1080 with getScaleSize(274) returning 822 gives (1080 - 822) / 2 = 129.
		contentScroll.setPadding((this.width - BaseMethod.getScaleSize(this.fieldWidth))/2, 0, 0, 0);
	}
	
	private void buildLayout() {		
		this.container = new LinearLayout(context);
		this.container.setOrientation(LinearLayout.VERTICAL);		
		this.container.setLayoutParams(BaseMethod.initLinearLayoutParams(
				BaseMethod.getScaleSize(this.fieldWidth),
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		
		this.centerForm();
			
		BaseMethod.initAccountField(accountField, this.fieldWidth, container);
		
		BaseMethod.initButton(BaseMethod
			.getDrawable("att_phone_2"), this.fieldWidth, null, this.container);
		
		EditText mobileField = new EditText(context);
		mobileField.setSingleLine();
		mobileField.setEnabled(false);
		// Only an "info" object holding "mobile" fills the field; "false" or no "info" leaves it empty.
		if(this.info.optJSONObject("info")!=null){
			mobileField.setText(this.info.optJSONObject("info").optString("mobile"));
		}
		BaseMethod.inputField(BaseMethod.getDrawable("phonev2_1"),
				this.fieldWidth, mobileField, false,
				this.container, 140);
		
		
		// Both buttons pass the same info object on, so the verify page can read the nested "info"
		// values itself.
		OnClickListener aka_pass = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In secondary mode the verify page sends true as the verify flag to the server,
				// and the number stays read-only.
				BaseMethod.openView(PhoneMethodPage.this, new PhoneVerifyPage(context, info, PhoneVerifyPage.MODE_SECONDARY));
			}
		};
		
		BaseMethod.initButton(BaseMethod
				.getDrawable("phonev2_2"), this.fieldWidth, aka_pass, this.container);	
		
		OnClickListener sms_pass = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In tertiary mode, a successful check opens a fresh primary-mode page instead of
				// popping back.
				BaseMethod.openView(PhoneMethodPage.this, new PhoneVerifyPage(context, info, PhoneVerifyPage.MODE_TERTIARY));
			}
		};
		
		BaseMethod.initButton(BaseMethod
				.getDrawable("phonev2_3"), this.fieldWidth, sms_pass, this.container);			
		
	
		this.contentScroll.addView(this.container);		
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
		// The width can change on relayout, so the left padding is computed again.
		this.centerForm();
	}
	
	@Override
	public void goBack(){
		super.goBack();
		for(int i=0; i<receivers.size() ;i++){
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
			
		}
	}

}
