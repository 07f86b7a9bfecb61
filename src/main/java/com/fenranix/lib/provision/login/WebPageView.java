/*
 * Shows a page that loads a given address in a WebView filling the panel body, with JavaScript and
 * zoom turned on, under a header with a blank icon. Links followed inside the page are loaded in
 * the same WebView. The two constructors differ only in whether the header shows a back button;
 * the first always shows it. The is3rd flag, set from outside, makes closeGame fire
 * "afterCancelPurchase".
 */
package com.fenranix.lib.provision.login;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.http.SslError;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;
import java.util.List;

public class WebPageView extends PagePanel {

	private String url;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();  
	private Context context;

	private Boolean is3rd = false;

	public WebPageView(Context context,String url) {
		super(context);
		this.context = context;
		this.url = url;

		// A resource id of 0 gives the header an icon view with no image.
		addHeader(true, createIconView(0, 164, 27), true);

		buildLayout();
		Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animation, null);
	}
	/**
	 * Same as the first constructor, except the caller decides whether the header has a back
	 * button.
	 */
	public WebPageView(Context context,String url,boolean showBackButton) {
		super(context);
		this.context = context;
		this.url = url;

		addHeader(showBackButton, createIconView(0, 164, 27), true);

		buildLayout();
		Animation animation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
		BaseMethod.applyAnimation(this, animation, null);
	}
	private void buildLayout(){
		LinearLayout parent = new LinearLayout(context);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,0,0,0,0));

		WebView webView = new WebView(context);
		// Settings are applied before loadUrl so the first page load already uses them.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setBuiltInZoomControls(true);  
		webView.getSettings().setSupportZoom(true);  
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
		webView.setWebViewClient(webClient);
		// Any existing body content is cleared so the WebView is the only child.
		bodyLayout.removeAllViews();
		bodyLayout.addView(webView);
	}


	/**
	 * As a field initializer this runs before the constructor body, so webClient is already set
	 * when buildLayout reads it.
	 */
	WebViewClient webClient = new WebViewClient(){
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view,handler,error);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the new address in the same view and returning true keeps all link
			// navigation inside this panel instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	};


	public Boolean getIs3rd() {
		return is3rd;
	}

	@Override
	public void closeGame() {
		super.closeGame();
		// Only a page flagged as third-party announces a cancelled purchase when the game panel is
		// closed.
		if(is3rd==true){
			BaseMethod.fireNotification("afterCancelPurchase", null);
		}
	}
	@Override
	public void goBack() {
		super.goBack();
		// receivers is never filled here, so this loop does nothing unless a subclass adds
		// receivers.
		for(int i=0;i<receivers.size();++i){
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
		}
	}
	public void setIs3rd(Boolean is3rd) {
		this.is3rd = is3rd;
	}
}
