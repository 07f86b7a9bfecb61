/*
 * Static entry point that the game calls to drive the SDK's overlay pages on the current Activity.
 * Each open method wraps a page panel in a full-screen RelativeLayout and adds it to the content
 * view, after disabling that view's existing children. The guarded open methods set isSDKOpened so
 * that only one page set opens at a time. close animates the top page out, pops every page off
 * BaseMethod's stack and reports through notifications. onCreate must run first for each Activity:
 * it stores the game configuration in Session, moves the floating view and stacked pages into the
 * new content view, and creates the Facebook callback manager that onActivityResult uses. Methods
 * ending in Act instead start a dedicated activity with no transition animation.
 */
package com.fenranix.lib.provision;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fenranix.lib.AccountStore;
import com.fenranix.lib.AdvertisingIdProvider;
import com.fenranix.lib.AnimationCallback;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.account.view.AttMailPage;
import com.fenranix.lib.provision.account.view.AccountSecurityView;
import com.fenranix.lib.provision.account.view.ChangePasswordView;
import com.fenranix.lib.provision.account.view.EmailBindView;
import com.fenranix.lib.provision.account.view.FloatingWindowView;
import com.fenranix.lib.provision.account.view.IndexPage;
import com.fenranix.lib.provision.account.view.PaymentHistoryPage;
import com.fenranix.lib.provision.account.view.PhoneMethodPage;
import com.fenranix.lib.provision.account.view.PhoneVerifyPage;
import com.fenranix.lib.provision.account.view.TipBarView;
import com.fenranix.lib.provision.login.AccountBindView;
import com.fenranix.lib.provision.login.AccountLoginView;
import com.fenranix.lib.provision.login.LoginView;
import com.fenranix.lib.provision.login.PagePanel;
import com.fenranix.lib.provision.login.PaymentView;
import com.fenranix.lib.provision.login.RegisterView;
import com.fenranix.lib.provision.login.WebPageView;

import java.util.ArrayList;

public class GameProxy {
	/**
	 * Created by initFacebook during onCreate and given every activity result in onActivityResult,
	 * so onCreate has to run before any results arrive.
	 */
	public static CallbackManager callbackManager;
	public static OnCreateExtra createExtra;
    /**
     * Guard used by openLogin, openBind(), openMemberCenter and openPayment. It is set when one of
     * them opens a page, and close clears it as soon as it starts, before the close animation
     * ends.
     */
    public static Boolean isSDKOpened = false;
	/**
	 * Debounce flag for the back key, held for 300 ms after each handled press; see onKeyDown.
	 */
	private static boolean keyLocked = false;
    /**
     * Extra order data from the last openPayment call that actually opened the payment page.
     */
    public static String extra;

    /**
     * Moves the floating view and every stacked page into fresh wrappers under the current
     * Activity's content view. The float view is attached first, so the pages added after it sit
     * above it.
     */
    private static void refreshOverlays(){
		if(BaseMethod.floatView != null){
			wrapInLayout((ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content),BaseMethod.floatView);
		}

		if(BaseMethod.peek() != null){
			ViewGroup v = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
			// This also disables the float view's new wrapper, which is why the float view is
			// enabled again at the end.
			BaseMethod.disableChildrenView(v);
			// Going from index 0 upward keeps the stack order, so the top page is added last and
			// drawn on top.
			for(int i = 0; i < BaseMethod.getStackSize(); i++){
				wrapInLayout(v, (View) (BaseMethod.getStack()).get(i));
			}
		}
		if(BaseMethod.floatView != null){
            BaseMethod.enableChildrenView(BaseMethod.floatView);
        }
	}

	private static void initFacebook(Context context){
		FacebookSdk.sdkInitialize(context);
		callbackManager = CallbackManager.Factory.create();
	}

	/**
	 * Detaches v from any wrapper it had and removes that wrapper from parent, then puts v alone
	 * into a new MATCH_PARENT RelativeLayout and appends that to parent. The detach is needed
	 * because addView rejects a child that still has a parent.
	 */
	private static void wrapInLayout(ViewGroup parent, View v){
		ViewGroup p = (ViewGroup) v.getParent();
		if(p != null){
			p.removeView(v);
			parent.removeView(p);
		}
		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		layout.addView(v);
		parent.addView(layout);
	}

	/**
	 * Starts BindingAct; the rebind and member-center flags go into the intent built by
	 * createIntent.
	 */
	private static void launchBinding(Context context, boolean isRebind, boolean isMemberCenter){
		Intent i = new BindingAct().createIntent(context, isRebind, isMemberCenter);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(i);
	}

	/**
	 * close GameAPI Page.
	 *
	 */
	public static void close(){
		GameProxy.close(true);
	}

	/**
	 * Closes the SDK pages without firing 'afterCloseMemberCenter'.
	 *
	 */
	public static void closeAsLogout(){
		GameProxy.close(false);
	}

	/**
	 * close GameAPI Page.
	 * @param notify    triggerr 'afterCloseMemberCenter' notification
	 */
	public static void close(boolean notify){
		// Only the top page is animated; the pages under it are removed without animation once
		// that animation ends.
		final PagePanel firstPage = (PagePanel) BaseMethod.peek();
		ViewGroup contentView = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
		// The host content is enabled again and the receivers are removed right away, not after
		// the animation.
		BaseMethod.enableChildrenView(contentView);
		BaseMethod.removeAllReceivers();

        isSDKOpened = false;

        // With an empty stack nothing is animated, and neither afterCloseMemberCenter nor
        // afterCloseSDK is fired.
        if(firstPage != null){
            BaseMethod.disableChildrenView(firstPage);
            Animation out=AnimationUtils.loadAnimation(BaseMethod.getContext(),BaseMethod.getAnim("out_to_right"));
            BaseMethod.applyAnimation(firstPage, out, new AnimationCallback() {

                @Override
                public void onAnimationEnd() {
                    RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams)firstPage.getLayoutParams();
                    // Setting the left margin to the orientation width keeps the page off-screen
                    // once the animation has ended.
                    lp.leftMargin = BaseMethod.returnOrientationWidth();
                    firstPage.setLayoutParams(lp);

                    boolean result = false;
                    // Pops pages until the stack is empty and removes each one from its parent
                    // view; result records whether any popped page was an IndexPage.
                    while((PagePanel) BaseMethod.peek() != null){
						if((PagePanel) BaseMethod.peek() instanceof IndexPage){
							result = true;
						}
						ViewGroup tempLayout = BaseMethod.getParentView((PagePanel) BaseMethod.peek());
						tempLayout.removeView((PagePanel) BaseMethod.peek());
						BaseMethod.removeTopFromStack();
					}

                    // Example: closing an open member center with close() fires
                    // afterCloseMemberCenter and then afterCloseSDK, while closeAsLogout fires
                    // only afterCloseSDK.
                    if(result && notify){
                        BaseMethod.fireNotification("afterCloseMemberCenter",null);
                    }
                    BaseMethod.fireNotification("afterCloseSDK",null);
                }
            });
		}
	}

	/**
	 * Sets the shared context, then creates a role for the Session user on the given server; the
	 * one-argument overload uses the context that is already set.
	 */
	public static void createGameRole(Context mContext, String mServerId){
		BaseMethod.setContext(mContext);
		BaseMethod.getGamePlay();
		GamePlay.createRole(Session.getUserName(), mServerId);
	}

	public static void createGameRole(String mServerId){
		BaseMethod.getGamePlay();
		GamePlay.createRole(Session.getUserName(), mServerId);
	}

    /**
     * disable all view in content view
     */
     public static ViewGroup disableContentView(){
        // Callers run this before adding their new page, so the game beneath is blocked while the
        // page itself stays enabled.
        ViewGroup contentView = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
        BaseMethod.disableChildrenView(contentView);
        return contentView;
    }

    /**
     * enable all view in content view
     */
     public static void enableContentView(){
        ViewGroup contentView = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
        BaseMethod.enableChildrenView(contentView);
    }

    /**
	 * logout
	 *
	 */
    public static void logout(){
		// Open pages close first, without the member-center notification.
		closeAsLogout();
		// A missing saved flag counts as false. Auto-login is always reset to false on logout, and
		// remember-password keeps its stored value.
		Boolean saved = AccountStore.getInstance(BaseMethod.getContext()).getRememberPassword();
		if(saved == null)
			saved = new Boolean(false);
		AccountStore.getInstance(BaseMethod.getContext()).setAutoLogin(false);
		AccountStore.getInstance(BaseMethod.getContext()).setRememberPassword(saved.booleanValue());

		// Facebook's own session is ended only for Facebook logins. Session is reset to NOT_LOGIN
		// before afterLogout fires, so listeners see the logged-out state.
		if(Session.isFacebookUser()){
			LoginManager.getInstance().logOut();
		}

		Session.setLogin(null, Session.LoginType.NOT_LOGIN, null);
		showFloatingMessage("您已經登出，請重新登入");
		BaseMethod.fireNotification("afterLogout",null);
	}

    /**
	 * When a logout event invokes, the login datas will be removed from storages and sessions.
	 * Close the current opened API panel.
	 *
	 */
	public static void logout(Context c){
		// Follows the same steps as logout(), after setting the shared context to c.
		BaseMethod.setContext(c);
		closeAsLogout();
		Boolean saved = AccountStore.getInstance(BaseMethod.getContext()).getRememberPassword();
		if(saved == null)
			saved = new Boolean(false);
		AccountStore.getInstance(BaseMethod.getContext()).setAutoLogin(false);
		AccountStore.getInstance(BaseMethod.getContext()).setRememberPassword(saved.booleanValue());

		if(Session.isFacebookUser()){
			LoginManager.getInstance().logOut();
		}

		Session.setLogin(null, Session.LoginType.NOT_LOGIN, null);
		showFloatingMessage("您已經登出，請重新登入");
		BaseMethod.fireNotification("afterLogout",null);
	}

	/**
	 * Forwards every result to the Facebook callback manager. For request 10001, RESULT_OK with a
	 * non-null order_result parcelable fires afterPurchase, -10001 fires afterFailedPurchase, and
	 * 0 (Activity.RESULT_CANCELED) fires afterCancelPurchase. RESULT_OK without that extra fires
	 * nothing.
	 */
	public static Boolean onActivityResult(Context c, final int requestCode,  final int resultCode,  final Intent intent){

		callbackManager.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 10001) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					Parcelable result = intent.getParcelableExtra("order_result");
					if (result != null) {
						BaseMethod.fireNotification("afterPurchase",null);
					}
				}
			} else if (resultCode == -10001) {
				BaseMethod.fireNotification("afterFailedPurchase",null);
			} else if (resultCode == 0) {
				BaseMethod.fireNotification("afterCancelPurchase",null);
			}
		}

		// Returns the billing helper's result when in-app billing is set up, and true otherwise.
		if(BaseMethod.getInAppBilling() != null){
			return BaseMethod.getInAppBilling().getBillingHelper().handleActivityResult(requestCode, resultCode, intent);
		}else {
			return true;
		}
	}

	/**
	 * Sets up the SDK for the Activity c. A null extra falls back to PROVIDER_DEFAULT with Google
	 * Play shown.
	 */
	public static void onCreate(Context c, String mGameId, String mGameKey, String mPublicKey, ArrayList<String> mProductIds, OnCreateExtra extra){
		if(extra == null) extra = new OnCreateExtra();

		GameProxy.createExtra = extra;
		BaseMethod.setContext(c);
		// mPublicKey is kept in Session through setExtraInfo.
		Session.setPaymentChannel(extra.getPaymentChannel());
		Session.setShowGooglePlay(extra.isShowGooglePlay());
        Session.setGameId(mGameId);
        Session.setGameKey(mGameKey);
        Session.setExtraInfo(mPublicKey);

		// Product ids are added in list order; a null list adds none.
		if(mProductIds != null){
			for(int i = 0; i < mProductIds.size(); i++){
				Session.addEntry(mProductIds.get(i));
			}
		}
		BaseMethod.resetAfterReceiver();
		// This runs after the context is set, so the overlays move into c's content view.
		refreshOverlays();
		initFacebook(c);

		// The advertising id is fetched off the UI thread. A null id becomes an empty string, and
		// on an exception the previous value stays.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					BaseMethod.advertisingId = AdvertisingIdProvider.getInstance(c).getAdvertisingId();
					if(BaseMethod.advertisingId == null) BaseMethod.advertisingId = "";
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();


		// Starts with no page open: it clears isSDKOpened and removes any re-attached pages
		// without the member-center notification.
		GameProxy.close(false);
	}

	/**
	 * Only the back key is handled. It returns true when the press is consumed, and false when no
	 * page is open or the top page is of another type, which leaves the key to the host.
	 */
	public static boolean onKeyDown(int keyCode,final KeyEvent msg){
		final PagePanel thisPage;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				thisPage = (PagePanel) BaseMethod.peek();
                if(thisPage == null){
                    return false;
                }

				// Back on one of these top-level pages closes the whole SDK.
				if(thisPage instanceof LoginView || thisPage instanceof AccountLoginView || thisPage instanceof PaymentView || thisPage instanceof RegisterView || thisPage instanceof AccountBindView || thisPage instanceof IndexPage || thisPage instanceof WebPageView){
					// A press within 300 ms of a handled one is swallowed. Example: presses at 0
					// and 100 ms close the SDK once, and a press at 350 ms is handled again.
					if(keyLocked) return true;

					keyLocked = true;
					BaseMethod.getMainUiHandler().postDelayed(new Runnable(){   // avoid key-biding

						@Override
						public void run() {
							keyLocked = false;
						}

					}, 300);

					close();
					return true;
				}else if(thisPage instanceof AccountSecurityView || thisPage instanceof ChangePasswordView || thisPage instanceof EmailBindView || thisPage instanceof AttMailPage || thisPage instanceof PaymentHistoryPage  || thisPage instanceof PhoneVerifyPage || thisPage instanceof PhoneMethodPage){
					if(keyLocked) return true;

					keyLocked = true;
					BaseMethod.getMainUiHandler().postDelayed(new Runnable(){   // avoid key-biding

						@Override
						public void run() {
							keyLocked = false;
						}

					}, 300);
					thisPage.goBack();
					return true;
				}

        }

		return false;
	}

	/**
	 * Maps each PlatformApi request code to its PERMISSION notification when the first result is
	 * granted, or to its REJECT notification otherwise. Only grantResults[0] is read, so the array
	 * must hold at least one entry. Unknown codes fire nothing.
	 */
	public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
			if(requestCode ==  PlatformApi.REQUEST_LANDING){
				BaseMethod.fireNotification(PlatformApi.LANDING_PERMISSION,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_ACCOUNT){
				BaseMethod.fireNotification(PlatformApi.LOGIN_ACCOUNT_PERMISSION,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_ACCOUNT_CALLBACK){
				BaseMethod.fireNotification(PlatformApi.LOGIN_ACCOUNT_CALLBACK_PERMISSION,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_FACEBOOK){
				BaseMethod.fireNotification(PlatformApi.LOGIN_FACEBOOK_PERMISSION,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_GUEST){
				BaseMethod.fireNotification(PlatformApi.LOGIN_GUEST_PERMISSION,null);
			}else if(requestCode ==  PlatformApi.REQUEST_REGBIND_REGISTER){
				BaseMethod.fireNotification(PlatformApi.REGBIND_REGISTER_PERMISSION,null);
			}else if(requestCode ==  PlatformApi.REQUEST_REGBIND_BIND){
				BaseMethod.fireNotification(PlatformApi.REGBIND_BIND_PERMISSION,null);
			}

		} else {
			// permission Denied

			if(requestCode ==  PlatformApi.REQUEST_LANDING){
				BaseMethod.fireNotification(PlatformApi.LANDING_REJECT,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_ACCOUNT){
				BaseMethod.fireNotification(PlatformApi.LOGIN_ACCOUNT_REJECT,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_ACCOUNT_CALLBACK){
				BaseMethod.fireNotification(PlatformApi.LOGIN_ACCOUNT_CALLBACK_REJECT,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_FACEBOOK){
				BaseMethod.fireNotification(PlatformApi.LOGIN_FACEBOOK_REJECT,null);
			}else if(requestCode ==  PlatformApi.REQUEST_LOGIN_GUEST){
				BaseMethod.fireNotification(PlatformApi.LOGIN_GUEST_REJECT,null);
			}else if(requestCode ==  PlatformApi.REQUEST_REGBIND_REGISTER){
				BaseMethod.fireNotification(PlatformApi.REGBIND_REGISTER_REJECT,null);
			}else if(requestCode ==  PlatformApi.REQUEST_REGBIND_BIND){
				BaseMethod.fireNotification(PlatformApi.REGBIND_BIND_REJECT,null);
			}
		}
	}

	/**
	 * Opens the bind page without checking or setting isSDKOpened; openBind() adds that guard.
	 */
	public static void openBind(boolean byMember,  boolean byLogin){
		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		PagePanel y = new AccountBindView(BaseMethod.getContext(), byMember, byLogin);

		ViewGroup v = disableContentView();
		layout.addView(y);
		v.addView(layout);
	}

	/**
	 * Opens the account binding page unless the SDK is already open.
	 */
	public static boolean openBind(){
		// Returns false and opens nothing if another SDK page is already open.
		if(isSDKOpened)
			return false;
		isSDKOpened = true;
		openBind(true, false);
        return true;
    }

	public static void openBindingAct(Context c){
		// The activity instance is used only to build its intent, and NO_ANIMATION skips the
		// transition.
		com.fenranix.lib.provision.BindingAct x = new com.fenranix.lib.provision.BindingAct();
		Intent i = x.createIntent(c);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		c.startActivity(i);
	}

	public static void openLandingAct(Context c){
		// Starts LandingAct, which opens the login page and finishes if no page opens.
		com.fenranix.lib.provision.LandingAct x = new com.fenranix.lib.provision.LandingAct();
		Intent i = x.createIntent(c);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		c.startActivity(i);
	}

	/**
	 * Account login
	 */
	public static boolean openLogin(){
		// Opens the login page only when nothing is open and the user is not logged in or is a
		// guest. Otherwise it reports the login, if any, via a notification and returns false.
		if(!isSDKOpened && (Session.getUserName() == null || Session.isGuest())){
			isSDKOpened = true;
			RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
			layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			PagePanel y = new LoginView(BaseMethod.getContext());
			ViewGroup v = disableContentView();
			layout.addView(y);
			v.addView(layout);
            return true;
        } else {
            // A logged-in user is reported with their display name. If a page is already open and
            // no one is logged in, nothing is fired.
            if (Session.getUserName() != null)
                BaseMethod.fireNotification(Session.isFacebookUser() ? "afterLoginFacebook" : "afterLoginAccount", Session.getDisplayName());
            return false;
        }
	}

	/**
	 * Stores serverId in Session before any check, even when a dialog is shown instead of the
	 * page.
	 */
	public static void openMemberCenter(String serverId){
 		Session.setServerId(serverId);
		if(Session.getUserName() == null){
			// With no login, the dialog's confirm button fires closeActivity so that a hosting
			// activity can finish.
			BaseMethod.newAlertDialog("錯誤", "請先登入", "確定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					  BaseMethod.fireNotification("closeActivity",null);
				}

			}, null, null);
		}else{
			if(Session.isGuest()){
				// Guests must bind first. Confirm starts BindingAct as a member-center rebind, and
				// cancel fires afterCancelMemberCenterBindAccount and then closeActivity.
				BaseMethod.newAlertDialog(null, "請先進行帳號綁定", "確定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GameProxy.launchBinding(BaseMethod.getContext(),true,true);
					}
				}, "取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseMethod.fireNotification("afterCancelMemberCenterBindAccount",null);
						BaseMethod.fireNotification("closeActivity",null);
					}
			    });
			}else if(!isSDKOpened){
				isSDKOpened = true;
				RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
				layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
				// Having an IndexPage on the stack later makes close fire afterCloseMemberCenter.
				PagePanel y = new IndexPage(BaseMethod.getContext());
				ViewGroup v = disableContentView();
				layout.addView(y);
				v.addView(layout);
			}
		}
	}

	public static void openMemberCenterAct(Context c, String serverId){
		// Starts MemberCenterAct with serverId in its intent.
		com.fenranix.lib.provision.MemberCenterAct x = new com.fenranix.lib.provision.MemberCenterAct();
		Intent i = x.createIntent(c, serverId);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		c.startActivity(i);
	}

 	/**
 	 * Opens the payment page for the account, the account credited, the product, the server id and the extra order data.
 	 */
 	public static void openPayment(String account, String toAccount, String productId, String serverId, String extra){
 		 // The login and guest checks match openMemberCenter, including the member-center rebind
 		 // flags.
 		 Session.setServerId(serverId);
 		 if(Session.getUserName() == null){
 		     BaseMethod.newAlertDialog("錯誤", "請先登入", "確定", new DialogInterface.OnClickListener(){
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
					 BaseMethod.fireNotification("closeActivity",null);
			   }
			 }, null, null);
 		 }else{
			if(Session.isGuest()){
				BaseMethod.newAlertDialog(null, "請先進行帳號綁定", "確定", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchBinding(BaseMethod.getContext(),true,true);
					}

				}, "取消", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseMethod.fireNotification("afterCancelMemberCenterBindAccount",null);
						BaseMethod.fireNotification("closeActivity",null);
					}

			    });
			}else if(!isSDKOpened){
				isSDKOpened = true;
				// Stored only when the page opens; a blocked call keeps the earlier value.
				GameProxy.extra = extra;
				RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
				layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
				// The page gets the server id just stored in Session and the showGooglePlay
				// setting from onCreate.
				PagePanel y = new PaymentView(BaseMethod.getContext(), account, toAccount, Session.getServerId(), productId, Session.isShowGooglePlay());
				ViewGroup v = disableContentView();
				layout.addView(y);
				v.addView(layout);
			}
		}
 	}

	public static void openPaymentAct(Context c, String account, String toAccount, String productId, String serverId, String extra){
		com.fenranix.lib.provision.PaymentAct x = new com.fenranix.lib.provision.PaymentAct();
		// Every payment argument goes into the intent through buildIntent.
		Intent i = x.buildIntent(c, account, toAccount, productId, serverId, extra);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		c.startActivity(i);
	}

	/**
	 * SDK floating tips
	 * @param textForTips
	 */
	public static void showFloatingMessage(Context context, String textForTips){
		// Sets the shared context first; otherwise this works like the one-argument overload.
		BaseMethod.setContext(context);

		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
    	TipBarView m = new TipBarView(BaseMethod.getContext());
    	m.showMessage(textForTips);
    	ViewGroup v = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
    	layout.addView(m);
    	v.addView(layout);
	}

    /**
 	 * SDK floating tips
 	 * @param textForTips
 	 */
	public static void showFloatingMessage(String textForTips){
		// Each call appends a new wrapper holding a TipBarView to the content view; nothing here
		// removes it.
		RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
    	TipBarView m = new TipBarView(BaseMethod.getContext());
    	m.showMessage(textForTips);
    	ViewGroup v = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
    	layout.addView(m);
    	v.addView(layout);
	}

	/**
	 * Creates the floating view once. Later calls only update the server id while floatView is
	 * non-null.
	 */
	public static void showShortCut(Context c, String serverId){
		BaseMethod.setContext(c);
		Session.setServerId(serverId);
		// floatView is shared through BaseMethod, so a view that was already made, even for
		// another Activity, is kept; refreshOverlays in onCreate moves it.
		if(BaseMethod.floatView == null){
        	RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
        	BaseMethod.floatView = new FloatingWindowView(BaseMethod.getContext());
        	ViewGroup v = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
        	layout.addView(BaseMethod.floatView);
        	v.addView(layout);
        	// The wrapper fades in from alpha 0 to 1.
        	BaseMethod.applyAlphaAnimation(layout, 0f, 1f, 300);
		}
	}

    /**
     * Works like the two-argument overload but uses the context that is already set.
     */
    public static void showShortCut(String serverId){
        Session.setServerId(serverId);
        if(BaseMethod.floatView == null){
            RelativeLayout layout = new RelativeLayout(BaseMethod.getContext());
            BaseMethod.floatView = new FloatingWindowView(BaseMethod.getContext());
            ViewGroup v = (ViewGroup) ((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
            layout.addView(BaseMethod.floatView);
            v.addView(layout);
            BaseMethod.applyAlphaAnimation(layout, 0f, 1f, 300);
        }
    }
}
