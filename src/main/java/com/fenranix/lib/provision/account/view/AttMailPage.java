/*
 * Shows a read-only page for the attached e-mail. The constructor adds a header, builds a
 * fixed-width column inside contentScroll, then slides the page in from the right. The column
 * holds the account field, an image button with no listener, a disabled single-line text showing
 * data's "info" value, and a button that opens EmailBindView in change mode. centerForm keeps the
 * column horizontally centred, both when it is built and after every relayout.
 */
package com.fenranix.lib.provision.account.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.login.PagePanel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AttMailPage extends PagePanel {
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private JSONObject data;
	private Context pageContext;
	private LinearLayout contentLayout;
    private EditText accountField;
    private int contentWidth = 274;
	public AttMailPage(final Context context, JSONObject json) {
		super(context);
		pageContext = context; 
		data = json;
		
		addHeader( true, createIconView(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true );
		
		buildLayout();
		
		Animation anim = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right") );
		BaseMethod.applyAnimation(this, anim, null);
	}
	
	/**
	 * Left padding is half the space left beside the scaled column; for example, a width of 800
	 * with a scaled column of 548 gives (800-548)/2 = 126.
	 */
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
		
		BaseMethod.initButton(BaseMethod.getDrawable("att_mail_1"), contentWidth, null, contentLayout);
		
		EditText text = new EditText(pageContext);
		text.setSingleLine();
		text.setEnabled(false);
		// optString yields an empty string when "info" is absent, so the text is filled unless the
		// value is exactly "false", and an absent key leaves it blank.
		if ( data.optString("info") !=null && !data.optString("info").equals("false") ) {
			text.setText(data.optString("info"));
		}
		
		BaseMethod.inputField(BaseMethod.getDrawable("account_att_13"), contentWidth, text, false, contentLayout, 200);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isActive is checked and set before opening, so further taps do nothing while it
				// stays set and only one EmailBindView is pushed.
				if ( !isActive ) {
					isActive = true;
					
					BaseMethod.openView(AttMailPage.this, new EmailBindView( pageContext, null, EmailBindView.MODE_CHANGE));
				}
			}
		};
		BaseMethod.initButton(BaseMethod.getDrawable("account_att_16"), contentWidth, listener, contentLayout);
		
		
		contentScroll.addView(contentLayout);
		
	}
	
	@Override
	protected void slideInView(ViewGroup view) {
		super.slideInView(view);
		// AccountSecurityView reloads its auth status after it slides back into view.
		if ( view instanceof AccountSecurityView) {
			((AccountSecurityView) view).reloadAuthStatus();
		}
	};
	/**
	 * Recentres the column after the parent relayout, since the left padding depends on width.
	 */
	@Override
	protected void relayout() {
		super.relayout();
		centerForm();
	}
}
