/*
 * Shows a sliding purchase panel. Which payment list it shows depends on the session's payment
 * channel. On the default channel it fetches a server-supplied list of web payment links and may
 * add a Google Play button. On PROVIDER_FETNET it queries product data and offers one button that
 * calls HfPlatform.buy. The constructor shows the loading indicator, starts the async requests and
 * registers notification listeners. Results come back through those listeners, which call
 * buildPaymentList and then addPaymentItem. The fields billingInitialized, allowPurchase,
 * productData and paymentListFailed carry state between the callbacks and the click handlers.
 */
package com.fenranix.lib.provision.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatro.friday.platform.HfPayInfo;
import com.teltatro.friday.platform.HfPlatform;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.billing.InAppBillingHelper;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentView extends PagePanel{
	
	private String userId;
	private String serverId;
	private String playerId;
	private String productId;
	private String networkType;
	private Context context;
	//邏輯
	private Handler handler = new Handler();
	/**
	 * Set to true once the payment list fetch has been issued, and also by queryPurchases when its
	 * query throws. buildPaymentList shows the Google Play button only while this and
	 * allowPurchase are both true.
	 */
	private Boolean billingInitialized = false;
	private boolean allowPurchase = true;
	private LinearLayout paymentList;
	/**
	 * Set only when the paymentlist JSON fails to parse. It changes nothing but the wording of the
	 * billing-setup error dialog.
	 */
	private boolean paymentListFailed = false;
	private String signature;
	/**
	 * Width in unscaled design units. Every use goes through BaseMethod.getScaleSize before it
	 * reaches a layout.
	 */
	private int itemWidth = 274;
	/**
	 * Filled only by the queryProducts callback. The PROVIDER_FETNET click handler reads its first
	 * element.
	 */
	private JSONArray productData;
	
	public PaymentView(final Context context, final String userId, final String serverId, final String playerId, final String productId, final boolean allowPurchase) {
		super(context);
		this.isActive = false;
		this.allowPurchase = allowPurchase;
		this.context = context;

		this.userId = userId;
		this.serverId = serverId;
		this.playerId = playerId;
		this.productId = productId;
		//初始化介面
		this.showLoading("載入中");
		this.addHeader(false, createIconView(BaseMethod.getDrawable("save_title"), 163, 27), true);
		BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right")),null);
		
		// The "W" or "G" code is sent with every fetchPaymentList call as the network type.
		if (BaseMethod.checkIfWifi()){
			this.networkType = "W";
		} else {
			this.networkType = "G";
		}
		
		//支付調用哪家sdk
		if(Session.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_DEFAULT)){
			//若init沒完成就去init
			if (!billingInitialized && !InAppBillingHelper.setupDone && this.allowPurchase){
				// The return value is discarded here. Only the static InAppBillingHelper flags
				// read next decide the branch.
				BaseMethod.getInAppBilling();
				// If the helper is not yet initialized, the list is fetched at once. Otherwise the
				// fetch waits for the inAppBilling_startSetupSuccess notification.
				if(!InAppBillingHelper.initialized){
					//更新InAppBilling_initialized 為true
					this.billingInitialized = true;
					//取得支付列表
					PlatformApi.fetchPaymentList(userId, serverId, networkType, playerId, productId);
					
				}else{
					BaseMethod.listenNotification("inAppBilling_startSetupSuccess", new ApiCallBack() {
						@Override
						public void run() {
							//更新InAppBilling_initialized 為true
							billingInitialized = true;
							//取得支付列表
							PlatformApi.fetchPaymentList(userId, serverId, networkType, playerId, productId);
						}
					});
				}
			} else {
				//更新InAppBilling_initialized 為true
				this.billingInitialized = true;
				//取得支付列表
				PlatformApi.fetchPaymentList(userId, serverId, networkType, playerId, productId, allowPurchase);
			}
		}else if(Session.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_FETNET)){
			// On this channel products come straight from queryProducts. Status "0" stores the
			// data array and builds the one-button list. Any other status shows an error dialog,
			// and a parse failure is only logged.
			PlatformApi.queryProducts(userId, productId, new ApiCallBack() {
				@Override
				public void run() {
					String info = getInfo().get("info");
					try {
						JSONObject json = new JSONObject(info);
						String status = json.optString("status");
						if(status != null && status.equals("0")){
							productData = json.optJSONArray("data");
							buildPaymentList();	
						}else{
							BaseMethod.newAlertDialog("錯誤", "無法取得商品資訊");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		//查詢支付狀態
		PlatformApi.queryPaymentStatus(new ApiCallBack() {
			@Override
			public void run() {
				// Status "0" marks the session ready and any other status clears it. If parsing
				// throws, the ready flag keeps its previous value.
				String info = getInfo().get("info");
				try {
					JSONObject json = new JSONObject(info);
					String status =json.optString("status");									
					if(status!=null && status.equals("0")){
						Session.setReady(true);
					}else{
						Session.setReady(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}					
				// When billing is not yet initialized, queryPurchases() queries existing purchases
				// after a delay and then marks billing initialized.
				BaseMethod.getInAppBilling();
				if(!InAppBillingHelper.initialized){
					//若沒有init過google payment vew
					queryPurchases(); 
				}
			}
		});
		
		//取得支付類型後刷新列表
		BaseMethod.listenNotification("api_paymentlist", new ApiCallBack() {
			@Override
			public void run() {
				// The list is built before the response is parsed, so paymentList exists before
				// addPaymentItem appends to it. The Google Play button, when shown, sits above the
				// server's entries. Loading is hidden even when parsing fails.
				buildPaymentList();
				String info = getInfo().get("info");
				try {
					//並且添加按鈕
					JSONObject json = new JSONObject(info);
					JSONArray array = json.getJSONArray("paymentlist");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonItem = array.getJSONObject(i);
						String name = jsonItem.optString("name");
						// Each entry's link is opened in a WebPageView when its row is tapped.
						final String link = jsonItem.optString("link");
						addPaymentItem(name, link);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					paymentListFailed = true;
				}
				finishLoading();
			}
		});

		//支付驗證回應
		BaseMethod.listenNotification("api_sdkpayment_verify", new ApiCallBack() {
			@Override
			public void run() {
				BaseMethod.paymentLoadEnd();
				// The verify result is reported back with reportVerifyResult before any branch
				// runs. The "error" flag wins first. Then any status other than "0" counts as
				// failure, and that includes a missing status, because optString returns "". For
				// example {"status":"3","message":"x"} shows "x" and fires afterFailedPurchase.
				String info = (String) getInfo().get("info");
				try {
					JSONObject json = new JSONObject(info);
					String status = json.optString("status");
					String message = json.optString("message");
					PlatformApi.reportVerifyResult(productId, "status:" + status + "; message:" + message);
					
					if(json.optString("error") != null && json.optString("error").equals("true")){
						BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
					} else if(json.optString("status") != null && !json.optString("status").equals("0")){
						BaseMethod.newAlertDialog("錯誤", message);
						BaseMethod.fireNotification("afterFailedPurchase", null);
					} else {
						BaseMethod.fireNotification("afterPurchase", null);
					}
					
				} catch (JSONException e) {
				}
			}
		});
		
		//三次錯誤
		BaseMethod.listenNotification("consume_failed_3times", new ApiCallBack() {						
			@Override
			public void run() {
				hideLoading();
				// The context must be an Activity, because its window's system UI visibility is
				// read below.
				AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder.setTitle("錯誤").setMessage("付款成功，驗證失敗，交易將於下次登入或儲值時自動重試").setCancelable(false)
														 .setPositiveButton("確定", new DialogInterface.OnClickListener() {
													     	public void onClick(DialogInterface dialog, int which) {
													     		BaseMethod.fireNotification("afterFailedPurchase", null);
													    	 }		 
														});
				AlertDialog dialog = builder.create();
				
				//make the dialog non-focusable
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				// The window stays non-focusable while it is shown. The activity's system UI
				// visibility is then copied onto the dialog's decor view. Only after that is the
				// flag cleared, so the buttons can take input.
				dialog.show();
				//apply system ui flags
				dialog.getWindow().getDecorView().setSystemUiVisibility(
					((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
				//clear flags back
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		});
		
		BaseMethod.listenNotification("inAppBilling_purchaseFailed", new ApiCallBack() {						
			@Override
			public void run() {
				BaseMethod.newAlertDialog("錯誤", "購買失敗，請稍後再試");
			}
		});
		
		//顯示loading
		BaseMethod.listenNotification("paymentView_loading", new ApiCallBack() {						
			@Override
			public void run() {
				// Other components use the paymentView_loading and paymentView_loadEnd
				// notifications to toggle this panel's loading overlay.
				PaymentView.this.showLoading("載入中");
			}
		});
		
		//隱藏loading
		BaseMethod.listenNotification("paymentView_loadEnd", new ApiCallBack() {						
			@Override
			public void run() {
				hideLoading();
			}
		});
		
		BaseMethod.listenNotification("afterQueryPurchase", new ApiCallBack() {						
			@Override
			public void run() {
				// Hides the loading overlay when the purchase query finishes.
				finishLoading();
			}
		});
	}
	
	/**
	 * Appends one row to paymentList: a background image with a centred label. buildPaymentList
	 * must already have created paymentList. A tap slides this panel off by baseWidth over 300 ms
	 * and adds a WebPageView for the link to the same parent. isActive, cleared in the
	 * constructor, lets only the first tap through.
	 */
	private void addPaymentItem(String name, final String link) {

		LinearLayout paymentItem = new LinearLayout(context);
		paymentItem.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(itemWidth), LayoutParams.WRAP_CONTENT, 0, 0,
					0, 0));
		paymentItem.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
		
		RelativeLayout rl = new RelativeLayout(context);
		rl.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
		paymentItem.addView(rl);
		
		ImageView iv = new ImageView(context);
		iv.setImageResource(BaseMethod.getDrawable("ican_whitebg_btn"));
		iv.setLayoutParams(new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
		rl.addView(iv);
		
		TextView tv = new TextView(context);
		tv.setText(name);
		tv.setTextColor(Color.DKGRAY);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(itemWidth), BaseMethod.getScaleSize(35)));
		tv.setTextSize(16);
		rl.addView(tv);
		
		paymentItem.setClickable(true);
		paymentItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isActive){
					isActive = true;
					
					
					// The slide-out animation fires afterLeavePaymentView when it ends.
					BaseMethod.applyAnimation(PaymentView.this, -baseWidth, 0, 300, "afterLeavePaymentView");
					WebPageView page = new WebPageView(context, link, false);
					page.setIs3rd(true);
					((ViewGroup)PaymentView.this.getParent()).addView(page);
				}
			}
		});
		
		paymentList.addView(paymentItem);
		
	}
	
	private void updateLayoutPadding(){
		// The left padding centres the column. For example a width of 720 and a scaled item width
		// of 411 give (720-411)/2 = 154 by integer division.
		contentScroll.setPadding((width-BaseMethod.getScaleSize(itemWidth))/2, 0, 0, 0);
	}

	/**
	 * Every call creates a new paymentList and adds it to contentScroll. On PROVIDER_FETNET the
	 * list gets one carrier button. On the default channel it gets the Google Play button only
	 * when billing is initialized and purchase is allowed.
	 */
	private void buildPaymentList(){
		
		paymentList = new LinearLayout(context);
		paymentList.setOrientation(LinearLayout.VERTICAL);
		paymentList.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(itemWidth), LayoutParams.MATCH_PARENT, 0, 0,0, 0));
		paymentList.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
		updateLayoutPadding();
		//設定layout大小
		
		if(Session.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_FETNET)){
			LinearLayout paymentItem = new LinearLayout(context);
			paymentItem.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(itemWidth), LayoutParams.WRAP_CONTENT, 0, 0,0, 0));
			paymentItem.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
			
			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
			paymentItem.addView(rl);
			
			ImageView iv = new ImageView(context);
			iv.setImageResource(BaseMethod.getDrawable("ican_whitebg_btn"));
			iv.setLayoutParams(new RelativeLayout.LayoutParams(
					BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
			rl.addView(iv);
			
			TextView tv = new TextView(context);
			tv.setText("遠傳電信");
			tv.setTextColor(Color.DKGRAY);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new RelativeLayout.LayoutParams(
					BaseMethod.getScaleSize(itemWidth), BaseMethod.getScaleSize(35)));
			tv.setTextSize(16);
			rl.addView(tv);
			paymentItem.setClickable(true);
			paymentItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only the first product is used. Its "desc" becomes the product name and
					// "imoney" the price. The customer id joins userId and playerId, for example
					// "u1|p9".
					JSONObject productInfo = productData.optJSONObject(0);
					Log.e("provision", "productInfo:" +productInfo.toString());
					HfPlatform platform = HfPlatform.getInstance();
					HfPayInfo payInfo = new HfPayInfo();
					payInfo.setProductName(productInfo.optString("desc"));
					payInfo.setProductPrice(productInfo.optDouble("imoney"));
					payInfo.setProductId(productId);
					payInfo.setCustId(userId + "|" + playerId);
					platform.buy(payInfo, (Activity)context);
				}				
			});
			paymentList.addView(paymentItem);
		}else{
			if (billingInitialized && allowPurchase){
				LinearLayout paymentItem = new LinearLayout(context);
				paymentItem.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0,0, 0));
				paymentItem.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
						
				RelativeLayout rl = new RelativeLayout(context);
				rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				ImageView iv = new ImageView(context);
				iv.setImageResource(BaseMethod.getDrawable("googleplay_btn"));
				iv.setLayoutParams(new RelativeLayout.LayoutParams(
						BaseMethod.getScaleSize(itemWidth), BaseMethod.getScaleSize(35)));
				iv.setClickable(true);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							//提供代表購買所關連的遊戲客戶ID
							//google api購買
							BaseMethod.getInAppBilling();
							// A billing helper that is not initialized blocks the purchase with a
							// dialog. paymentListFailed only chooses whether the text suggests
							// another payment method.
							if(!InAppBillingHelper.initialized){
								BaseMethod.newAlertDialog("錯誤",paymentListFailed == true ? "Google Billing 初始異常，請檢查軟硬體環境是否支援。" : 
								"Google Billing 初始異常，請檢查軟硬體環境是否支援或選擇其他付費方式。");
							}else{
								// The signature is computed from the bytes of userId, serverId,
								// playerId, productId and GameProxy.extra joined with "|". A null
								// playerId becomes "0", for example "u1|s2|0|pid|" followed by the
								// extra value.
								signature = android.util.a.a_2.a((userId+"|"+serverId+"|"+(playerId==null?"0":playerId)+"|"+productId+"|"+GameProxy.extra).getBytes());
								// A new purchase starts only when the billing helper is idle.
								// Otherwise the user is told the previous one is still being
								// processed.
								if (!BaseMethod.getInAppBilling().getBillingHelper().isBusy()){
									showLoading("請稍候");
									PlatformApi.reportProductList();
									//呼叫google原生發起支付
									BaseMethod.getInAppBilling().purchaseProduct(productId, signature, userId, serverId, playerId);
								}else{
									BaseMethod.newAlertDialog("訊息", "前次消費處理中，請稍後再試");
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
				rl.addView(iv);
				paymentItem.addView(rl);
				paymentList.addView(paymentItem);
			}
		}
		
		contentScroll.addView(paymentList);
	}	
	
	@Override
	protected void relayout() {
		super.relayout();
		updateLayoutPadding();
	}
	
	@Override
	public void closeGame() {
		super.closeGame();
	}
	
	/**
	 * Posts the purchase query 300 ms later on the handler created with this view. Success sets
	 * the static InAppBillingHelper.initialized. Any exception instead sets this view's
	 * billingInitialized.
	 */
	public void queryPurchases(){
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				try {
					BaseMethod.getInAppBilling().getBillingHelper().queryPurchases(BaseMethod.getInAppBilling().queryListener);
					BaseMethod.getInAppBilling();
					InAppBillingHelper.initialized = true;
				} catch (Exception e) {
					billingInitialized = true;
				}
			}		
		}, 300);
	}
	
	/**
	 * Wraps hideLoading so the listener callbacks share one entry point for ending the loading
	 * state.
	 */
	public void finishLoading(){
		this.hideLoading();
	};
	

}
