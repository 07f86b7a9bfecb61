/*
 * Builds the account index menu only after the platform reports feature status. The constructor
 * adds the header and slide-in animation at once, but posts a query delayed by 300 ms. That
 * query's callback stores the returned data for status "0" or "6", sets errorMessage, and only
 * then calls buildLayout, so the buttons appear after the reply. The menu offers account security,
 * change password for users that Session.isIcanUser accepts, payment history guarded by
 * errorMessage, and a support link opened through an ACTION_VIEW intent.
 */
package com.fenranix.lib.provision.account.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.login.PagePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexPage extends PagePanel {
	private Context pageContext;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private LinearLayout contentLayout;
	private Handler handler = new Handler();
    private EditText accountField;
    private int contentWidth = 274;
    /**
     * Null means the last status reply was "0" and payment history may open. Any other value,
     * including the empty string set on a parse failure, is shown in an alert instead.
     */
    private String errorMessage;
	public IndexPage(Context context) {
		super(context);

		pageContext = context;
	
		addHeader( false, createIconView( BaseMethod.getDrawable("index_tittle"), 157, 27), true );
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PlatformApi.queryFuncStatus(new ApiCallBack() {
					@Override
					public void run() {
						Map<String, String> response = getInfo();
						String json = response.get("info");
						try {
							JSONObject obj = new JSONObject(json);
							String status = obj.optString("status");
							String info = obj.optString("data");
							// Status "6" still saves the data but counts as an error below, so the
							// data is kept while payment history stays blocked.
							if(status!=null && (status.equals("0")||status.equals("6"))){
								AccountStore.getInstance(pageContext).saveFuncStatus(info);
							}
							if(status!=null && status.equals("0")){
								errorMessage = null;
							}else {
								errorMessage = obj.optString("message");
							}
					
							buildLayout();
						} catch (JSONException e1) {
							e1.printStackTrace();
							// A reply that does not parse is kept as an error, as a failed status is.
							errorMessage = "";
							buildLayout();
						}
					}
				});
			}
		}, 300);
		

		Animation anim = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right") );
		BaseMethod.applyAnimation(this, anim, null);
	}
	
	private void centerForm() {
		int left = (width-BaseMethod.getScaleSize(contentWidth))/2;
		contentScroll.setPadding(left, 0, 0, 0);
	}
	
	private void buildLayout() {
		contentLayout = new LinearLayout(pageContext);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(contentWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));
		centerForm();
		
		BaseMethod.initAccountField(accountField, contentWidth, contentLayout);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isActive is checked and set before each push, so repeated taps open a single
				// view while it stays set; the support button has no such guard.
				if ( isActive == false ) {
					isActive = true;
					
					BaseMethod.openView(IndexPage.this, new AccountSecurityView(pageContext));
				}
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("account_index_1"), contentWidth, listener, contentLayout);

		// The change-password button is added only for users Session.isIcanUser accepts, so the
		// menu has three or four buttons.
		if(Session.isIcanUser()) {
			OnClickListener changePasswordListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( isActive == false ) {
						isActive = true;
						BaseMethod.openView(IndexPage.this, new ChangePasswordView(pageContext));
					}
				}
			};
			BaseMethod.initButton(BaseMethod.getDrawable("account_index_2"), contentWidth, changePasswordListener, contentLayout);
		}
		
		OnClickListener paymentHistoryListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( isActive == false ) {
					// Payment history opens only when the status reply was "0". Otherwise the tap
					// shows the stored message and leaves isActive unset, so other buttons still
					// respond.
					if (errorMessage == null) {
						isActive = true;
						BaseMethod.openView(IndexPage.this, new PaymentHistoryPage(pageContext));
					}else {
						BaseMethod.newAlertDialog("訊息", errorMessage);
					}
				}
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("account_index_3"), contentWidth, paymentHistoryListener, contentLayout);
	
		
		OnClickListener serviceListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl();
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("account_index_4"), contentWidth, serviceListener, contentLayout);

		contentScroll.addView(contentLayout);
		
	}
	private void openUrl() {
		// The support address comes from PlatformApi and is handed to whichever app handles
		// ACTION_VIEW for that URI.
		String url = PlatformApi.buildSupportUrl();
		Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse(url));
        pageContext.startActivity(in);
	}
	@Override
	protected void relayout() {
		super.relayout();
		centerForm();
	}
	
	@Override
	public void goBack() {
		// Parent back handling runs first, then each receiver held in the list is unregistered
		// from the local broadcast manager.
		super.goBack();
		for(int i=0; i<receivers.size(); i++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
		}
	}
}
