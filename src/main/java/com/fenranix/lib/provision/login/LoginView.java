/*
 * Builds the first page of a login flow: a logo and a column of five image buttons, sized from
 * scaled pixel values and arranged one way for portrait and another for landscape. The account,
 * register and bind buttons slide this page off to the left and add the next page to the same
 * parent, while the Facebook and guest buttons start requests through PlatformApi. Replies come
 * back as broadcast notifications subscribed in the constructor, and their handlers hide the
 * progress dialog, record the Session, fire an "afterLogin..." notification and clear isActive.
 * Every button checks isActive, so a second tap is ignored while a flow is pending, and every
 * receiver is kept in one list and removed when the view leaves the window.
 */
package com.fenranix.lib.provision.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenranix.lib.AccountStore;
import com.fenranix.lib.AnimationCallback;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Page shown inside a PagePanel, whose contentScroll, width, height, titleBarHeight and isActive
 * fields are used below.
 */
public class LoginView extends PagePanel {

  /**
   * Holds brandLayout and buttonLayout, stacked vertically in portrait and side by side in
   * landscape.
   */
  private LinearLayout rootLayout;
  private LinearLayout brandLayout;
  private LinearLayout buttonLayout;
  /**
   * Set only in landscape; portrait layout resets the padding to zero instead of using this value.
   */
  private int buttonTopPadding = 0;

  /**
   * Receivers kept here are unregistered in onDetachedFromWindow.
   */
  List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
  /**
   * Filled by the Graph callback in loginWithFacebook and read again by the
   * LOGIN_FACEBOOK_PERMISSION handler, so it holds the last Facebook token obtained, or null
   * before any.
   */
  String accessToken;
  String userId;
  /**
   * Assigned after the receivers are registered but before buildLoginLayout, which creates every
   * child view from this field.
   */
  private Context context;

  public LoginView(final Context context) {
    super(context);

    // This handler only hides the progress dialog and, unlike the others, leaves isActive
    // unchanged.
    receivers.add(BaseMethod.listenNotification(
        PlatformApi.LANDING_PERMISSION,
        new ApiCallBack() {
          @Override
          public void run() {
            BaseMethod.hideProgressDialog();
          }
        }));
    // With permission granted the saved account login starts, and isActive is cleared at once
    // rather than when the account reply arrives.
    receivers.add(BaseMethod.listenNotification(PlatformApi.LOGIN_ACCOUNT_CALLBACK_PERMISSION, new ApiCallBack() {
      @Override
      public void run() {
        loginWithSavedAccount();
        isActive = false;
      }
    }));
    // The three reject handlers all show the same alert about missing permission to read phone
    // information.
    receivers.add(BaseMethod.listenNotification(PlatformApi.LOGIN_ACCOUNT_CALLBACK_REJECT, new ApiCallBack() {
      @Override
      public void run() {
        BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");
        BaseMethod.hideProgressDialog();

        isActive = false;
      }
    }));
    // Resubmits the token and user id kept from the last Graph response, so it depends on
    // loginWithFacebook having filled those fields first.
    receivers.add(BaseMethod.listenNotification(PlatformApi.LOGIN_FACEBOOK_PERMISSION, new ApiCallBack() {
      @Override
      public void run() {
        submitLogin(accessToken, userId);

        BaseMethod.hideProgressDialog();

        isActive = false;
      }
    }));
    receivers.add(BaseMethod.listenNotification(PlatformApi.LOGIN_FACEBOOK_REJECT, new ApiCallBack() {
      @Override
      public void run() {
        BaseMethod.hideProgressDialog();

        BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");

        isActive = false;
      }
    }));
    // The guest login request is sent again only after permission is granted; the reply arrives on
    // api_sdkuser_login_guest.
    receivers.add(BaseMethod.listenNotification(PlatformApi.LOGIN_GUEST_PERMISSION, new ApiCallBack() {
      @Override
      public void run() {
        loginAsGuest();

        isActive = false;
      }
    }));
    receivers.add(BaseMethod.listenNotification(PlatformApi.LOGIN_GUEST_REJECT, new ApiCallBack() {
      @Override
      public void run() {
        BaseMethod.hideProgressDialog();

        BaseMethod.newAlertDialog("錯誤", "未授權讀取手機資訊，無法進行登入");

        isActive = false;
      }
    }));

    // Must come before buildLoginLayout, since the receivers above do not use context until they
    // fire but the layout code does right away.
    this.context = context;
    addHeader(false, createIconView(BaseMethod.getDrawable("login_title"), 105, 27),
        true);

    // Runs after addHeader so the header is in place before the body is added to contentScroll.
    buildLoginLayout();

    // Reply to PlatformApi.loginFacebook: an "error" of "true" gives a generic alert, a "status"
    // of "0" logs in as FACEBOOK_USER under info.account, and any other status shows the server's
    // message.
    receivers.add(BaseMethod.listenNotification("api_sdkuser_login_facebook", new ApiCallBack() {
      @Override
      public void run() {
        isActive = false;

        BaseMethod.hideProgressDialog();

        JSONObject json = PlatformApi.parseInfo(getInfo());
        if (json.optString("error") != null && json.optString("error").equals("true")) {
          BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
        } else if (json.optString("status") == null || json.optString("status").equals("0")) {
          Log.w("provision", "facebook status:" + json.optString("status"));

          Session.setLogin(json.optJSONObject("info").optString("account"), Session.LoginType
              .FACEBOOK_USER, getInfo().get("info"));

          BaseMethod.fireNotification("afterLoginFacebook", getInfo().get("info"));
        } else {
          Log.e("provision", "facebook status:" + json.optString("status"));

          BaseMethod.newAlertDialog("錯誤", json.optString("message"));
        }
      }
    }));
    // Reply to PlatformApi.loginGuest: on status "0", info.guest of "0" means the reply names a
    // full account, stored as ICAN_USER; any other value logs in under the name "GUEST".
    receivers.add(BaseMethod.listenNotification("api_sdkuser_login_guest", new ApiCallBack() {
      @Override
      public void run() {
        isActive = false;

        BaseMethod.hideProgressDialog();

        JSONObject json = PlatformApi.parseInfo(getInfo());
        if (json.optString("error") != null && json.optString("error").equals("true")) {
          BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
        } else if (json.optString("status") == null || json.optString("status").equals("0")) {
          JSONObject data = json.optJSONObject("info");
          String guest = data.optString("guest");
          if (guest != null && guest.equals("0")) {
            Session.setLogin(data.optString("account"), Session.LoginType
                .ICAN_USER, getInfo().get("info"));
          } else {
            Session.setLogin("GUEST", Session.LoginType.GUEST, getInfo().get("info"));
          }

          BaseMethod.fireNotification("afterLoginGuest", getInfo().get("info"));
        } else {
          BaseMethod.newAlertDialog("錯誤", json.optString("message"));
        }
      }
    }));
  }

  /**
   * Sizes rootLayout to contentScroll and places the logo and button column by margins. Used when
   * the page is built and again from relayout. In portrait each column is centred alone: with
   * width 720 and a scaled button width of 548, the left margin is (720 - 548) / 2 = 86.
   */
  private void applyScaledLayout() {
    this.rootLayout.getLayoutParams().width = contentScroll.getLayoutParams().width;
    this.rootLayout.getLayoutParams().height = contentScroll.getLayoutParams().height;

    int brandWidth = BaseMethod.getScaleSize(208);
    int buttonWidth = BaseMethod.getScaleSize(274);

    if (!this.isLandscape()) {
      this.rootLayout.setOrientation(LinearLayout.VERTICAL);
      this.rootLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
          BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
      this.buttonLayout.setOrientation(LinearLayout.VERTICAL);
      this.buttonLayout.setPadding(0, 0, 0, 0);

      LinearLayout.LayoutParams params1 = BaseMethod.initRealLinearLayoutParams(brandWidth,
          LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
      // Centres the logo horizontally; the same formula with buttonWidth centres the button column
      // below it.
      params1.leftMargin = (this.width - brandWidth) / 2;

      this.brandLayout.setLayoutParams(params1);

      LinearLayout.LayoutParams params2 = BaseMethod.initRealLinearLayoutParams(buttonWidth,
          LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
      params2.leftMargin = (this.width - buttonWidth) / 2;

      this.buttonLayout.setLayoutParams(params2);
    } else {
      this.rootLayout.setOrientation(LinearLayout.HORIZONTAL);
      this.rootLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
          BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

      this.buttonLayout.setOrientation(LinearLayout.VERTICAL);

      LinearLayout.LayoutParams params3 = BaseMethod.initRealLinearLayoutParams(brandWidth,
          LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
      // In landscape the logo and buttons share the row, so their combined width is centred and
      // then shifted right by a scaled 20; with width 1280, brand 416 and buttons 548 the base is
      // (1280 - 416 - 548) / 2 = 158.
      params3.leftMargin = ((this.width - brandWidth - buttonWidth) / 2) + BaseMethod.getScaleSize(20);
      params3.topMargin = BaseMethod.getScaleSize(50);

      this.brandLayout.setLayoutParams(params3);

      LinearLayout.LayoutParams params4 = BaseMethod.initRealLinearLayoutParams(buttonWidth,
          LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
      // Scaled 20 gap between the logo and the button column in the landscape row.
      params4.leftMargin = BaseMethod.getScaleSize(20);

      this.buttonLayout.setLayoutParams(params4);

      // push the button column down so it sits vertically centred below the title bar
      this.buttonTopPadding = (int) ((this.height - BaseMethod.getScaleSize(titleBarHeight) - BaseMethod.getScaleSize(225)) / BaseMethod.getScale()) / 2 - BaseMethod.getScaleSize(5);
      // Only the top padding is set here; the portrait branch zeroes all padding, so switching
      // orientation through relayout does not leave this offset behind.
      this.buttonLayout.setPadding(0, this.buttonTopPadding, 0, 0);
    }
  }

  /**
   * Called once from the constructor. applyScaledLayout must run before the buttons are built,
   * because each button's portrait margin reads buttonLayout's layout params, which that call
   * sets.
   */
  private void buildLoginLayout() {
    this.rootLayout = new LinearLayout(this.context);
    LinearLayout.LayoutParams contentParams = BaseMethod.initLinearLayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0);

    this.rootLayout.setLayoutParams(contentParams);

    brandLayout = new LinearLayout(this.context);
    buttonLayout = new LinearLayout(this.context);
    applyScaledLayout();

    this.rootLayout.addView(this.brandLayout);
    this.rootLayout.addView(this.buttonLayout);

    // Logo wrapper: a padded LinearLayout holding a RelativeLayout holding a 208 by 118 scaled
    // image, the same width as brandWidth.
    LinearLayout itemLayout1 = new LinearLayout(this.context);
    itemLayout1.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
        BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
    RelativeLayout itemLayout2 = new RelativeLayout(this.context);
    itemLayout2.setLayoutParams(
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    itemLayout1.addView(itemLayout2);

    ImageView image1 = new ImageView(this.context);
    image1.setImageResource(BaseMethod.getDrawable("ican_logo"));
    image1.setLayoutParams(new RelativeLayout.LayoutParams(
        BaseMethod.getScaleSize(208), BaseMethod.getScaleSize(118)));

    itemLayout1.setLayoutParams(BaseMethod.initLinearLayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

    itemLayout2.addView(image1);

    brandLayout.addView(itemLayout1);

    // Every button uses this same nesting: a LinearLayout with scaled 5 padding above and below, a
    // RelativeLayout, then a 274 by 35 scaled ImageView.
    LinearLayout buttonLayout1 = new LinearLayout(this.context);
    buttonLayout1.setLayoutParams(BaseMethod.initLinearLayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    buttonLayout1.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
        BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
    RelativeLayout buttonLayout2 = new RelativeLayout(this.context);
    buttonLayout2.setLayoutParams(
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    buttonLayout1.addView(buttonLayout2);

    final ImageView loginButton = new ImageView(this.context);
    loginButton.setImageResource(BaseMethod.getDrawable("ican_loginbtn"));
    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
        BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));

    loginButton.setLayoutParams(buttonParams);

    if (!this.isLandscape()) {
      // buttonLayout and the button are both getScaleSize(274) wide, so this works out to (274s -
      // 274s) / 2 = 0, the same as the landscape branch.
      buttonParams.leftMargin = (this.buttonLayout.getLayoutParams().width - loginButton.getLayoutParams().width) / 2;
    } else {
      buttonParams.leftMargin = 0;
    }

    buttonLayout2.addView(loginButton);

    loginButton.setClickable(true);
    loginButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // isActive is shared by all five buttons and the notification handlers, so only one flow
        // can start until a handler or loginWithFacebook clears it.
        if (!isActive) {
          isActive = true;

          // A saved account with no active session skips the next page and logs in directly.
          // Otherwise the view slides left and AccountLoginView is stacked on the same parent.
          if (AccountStore.getInstance(context).hasSavedAccount() && Session.getUserName() == null) {
            // loginDirectly does not reset isActive; only the notification handlers or another
            // path clear it.
            loginDirectly();
          } else {
            Animation anim = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left"));
            // When the slide-out ends, the left margin is set to minus the screen width so the
            // page stays off-screen; the cast requires this view's parent to be a RelativeLayout.
            BaseMethod.applyAnimation(LoginView.this, anim, new AnimationCallback() {
              @Override
              public void onAnimationEnd() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.leftMargin = - BaseMethod.returnOrientationWidth();

                setLayoutParams(params);
              }
            });

            // The next page is added to the same parent while this view only moves aside, so it
            // stays attached and its receivers keep listening.
            AccountLoginView accountLoginView = new AccountLoginView(context);
            ((ViewGroup) LoginView.this.getParent()).addView(accountLoginView);
          }
        }
      }
    });

    this.buttonLayout.addView(buttonLayout1);

    LinearLayout buttonLayout3 = new LinearLayout(this.context);
    buttonLayout3.setLayoutParams(BaseMethod.initLinearLayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    buttonLayout3.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
        BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
    RelativeLayout buttonLayout4 = new RelativeLayout(this.context);
    buttonLayout4.setLayoutParams(
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    buttonLayout3.addView(buttonLayout4);

    final ImageView fbButton = new ImageView(this.context);
    fbButton.setImageResource(BaseMethod.getDrawable("fb_loginbtn"));
    RelativeLayout.LayoutParams buttonParams2 = new RelativeLayout.LayoutParams(
        BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));

    fbButton.setLayoutParams(buttonParams2);

    buttonLayout4.addView(fbButton);

    if (!this.isLandscape()) {
      buttonParams2.leftMargin = (this.buttonLayout.getLayoutParams().width - fbButton.getLayoutParams().width) / 2;
    } else {
      buttonParams2.leftMargin = 0;
    }

    fbButton.setClickable(true);
    fbButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isActive) {
          isActive = true;
          // The dialog is hidden by the Facebook cancel or error callbacks or by the notification
          // handlers.
          BaseMethod.showProgressDialog("請稍候");
          // Returns before Facebook answers; the reply continues through the Graph callback and
          // then the api_sdkuser_login_facebook notification.
          loginWithFacebook();
        }
      }
    });

    this.buttonLayout.addView(buttonLayout3);

    LinearLayout buttonLayout5 = new LinearLayout(this.context);
    buttonLayout5.setLayoutParams(BaseMethod.initLinearLayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    buttonLayout5.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
        BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
    RelativeLayout buttonLayout6 = new RelativeLayout(this.context);
    buttonLayout6.setLayoutParams(
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    buttonLayout5.addView(buttonLayout6);

    final ImageView regButton = new ImageView(this.context);
    regButton.setImageResource(BaseMethod.getDrawable("register_btn"));
    RelativeLayout.LayoutParams buttonParams3 = new RelativeLayout.LayoutParams(
        BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));

    regButton.setLayoutParams(buttonParams3);

    if (!this.isLandscape()) {
      buttonParams3.leftMargin = (this.buttonLayout.getLayoutParams().width - regButton.getLayoutParams().width) / 2;
    } else {
      buttonParams3.leftMargin = 0;
    }

    buttonLayout6.addView(regButton);

    regButton.setClickable(true);
    regButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isActive) {
          isActive = true;
          // Same slide-out and stacking as the account button, here with a RegisterView as the
          // next page.
          Animation anim = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left"));
          BaseMethod.applyAnimation(LoginView.this, anim, new AnimationCallback() {
            @Override
            public void onAnimationEnd() {
              RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
              params.leftMargin = - BaseMethod.returnOrientationWidth();

              setLayoutParams(params);
            }
          });

          RegisterView registerView = new RegisterView(context);
          ((ViewGroup) LoginView.this.getParent()).addView(registerView);
        }
      }
    });

    this.buttonLayout.addView(buttonLayout5);

    LinearLayout buttonLayout7 = new LinearLayout(this.context);
    buttonLayout7.setLayoutParams(BaseMethod.initLinearLayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    buttonLayout7.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
        BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
    RelativeLayout buttonLayout8 = new RelativeLayout(this.context);
    buttonLayout8.setLayoutParams(
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    buttonLayout7.addView(buttonLayout8);

    final ImageView guestButton = new ImageView(this.context);
    guestButton.setImageResource(BaseMethod.getDrawable("visitors_loginbtn"));
    RelativeLayout.LayoutParams buttonParams4 = new RelativeLayout.LayoutParams(
        BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));

    guestButton.setLayoutParams(buttonParams4);

    if (!this.isLandscape()) {
      buttonParams4.leftMargin = (this.buttonLayout.getLayoutParams().width - guestButton.getLayoutParams().width) / 2;
    } else {
      buttonParams4.leftMargin = 0;
    }

    buttonLayout8.addView(guestButton);

    guestButton.setClickable(true);
    // The guest button only locks the view, shows progress and calls loginAsGuest, which runs
    // PlatformApi.loginGuest. The guest flow is completed by the LOGIN_GUEST_* and
    // api_sdkuser_login_guest notifications.
    guestButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isActive) {
          isActive = true;

          BaseMethod.showProgressDialog("請稍候");

          loginAsGuest();
        }
      }
    });

    this.buttonLayout.addView(buttonLayout7);

    LinearLayout buttonLayout9 = new LinearLayout(this.context);
    buttonLayout9.setLayoutParams(BaseMethod.initLinearLayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
    buttonLayout9.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5),
        BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
    RelativeLayout buttonLayout10 = new RelativeLayout(this.context);
    buttonLayout10.setLayoutParams(
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    buttonLayout9.addView(buttonLayout10);

    final ImageView bindButton = new ImageView(this.context);
    bindButton.setImageResource(BaseMethod.getDrawable("visitorsbind_btn"));
    RelativeLayout.LayoutParams buttonParams5 = new RelativeLayout.LayoutParams(
        BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));

    bindButton.setLayoutParams(buttonParams5);

    if (!this.isLandscape()) {
      buttonParams5.leftMargin = (this.buttonLayout.getLayoutParams().width - bindButton.getLayoutParams().width) / 2;
    } else {
      buttonParams5.leftMargin = 0;
    }

    buttonLayout10.addView(bindButton);

    bindButton.setClickable(true);
    bindButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isActive) {
          isActive = true;
          Animation anim = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left"));
          BaseMethod.applyAnimation(LoginView.this, anim, new AnimationCallback() {
            @Override
            public void onAnimationEnd() {
              RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
              params.leftMargin = - BaseMethod.returnOrientationWidth();

              setLayoutParams(params);
            }
          });

          // The bind page is stacked the same way, created with both flags false.
          AccountBindView accountBindView = new AccountBindView(context, false, false);
          ((ViewGroup) LoginView.this.getParent()).addView(accountBindView);
        }
      }
    });

    this.buttonLayout.addView(buttonLayout9);

    // The finished tree is added to contentScroll only after every button is in place.
    contentScroll.addView(this.rootLayout);
  }

  /**
   * Starts the Facebook login with the public_profile permission, then registers a callback on the
   * shared GameProxy.callbackManager. On success the callback asks the Graph API for the user's id
   * and name and passes the token and id to submitLogin. isActive is cleared before this returns,
   * so the buttons are enabled again while Facebook is still answering.
   */
  private void loginWithFacebook() {
    LoginManager.getInstance().logInWithReadPermissions(
        (Activity) BaseMethod.getContext(), Arrays.asList("public_profile"));
    LoginManager.getInstance().registerCallback(GameProxy.callbackManager,
        new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
          final LoginResult result = loginResult;

          // The token is taken from the login result, the id from the Graph reply, and both are
          // saved in fields for the LOGIN_FACEBOOK_PERMISSION handler to reuse.
          GraphRequest request = GraphRequest.newMeRequest(
              loginResult.getAccessToken(),
              new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                  accessToken = result.getAccessToken().getToken();
                  // optString yields an empty string rather than null when the reply has no id.
                  userId = object.optString("id");

                  submitLogin(accessToken, userId);
                }
              });

          Bundle parameters = new Bundle();
          parameters.putString("fields", "id,name");
          request.setParameters(parameters);
          request.executeAsync();
        }

        // Cancel and error only hide the dialog; no alert is shown and no notification is fired.
        @Override
        public void onCancel() {
          BaseMethod.hideProgressDialog();
        }

        @Override
        public void onError(FacebookException exception) {
          BaseMethod.hideProgressDialog();
        }
    });

    isActive = false;
  }

  /**
   * Sends the Facebook credentials to the platform; the reply comes back through the
   * api_sdkuser_login_facebook receiver.
   */
  void submitLogin(String accessToken, String userId) {
    PlatformApi.loginFacebook(accessToken, userId);
  }

  @Override
  protected void relayout() {
    super.relayout();

    applyScaledLayout();
  }

  void loginDirectly() {
    loginWithSavedAccount();
  }

  void loginAsGuest() {
    PlatformApi.loginGuest();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (receivers.size() > 0) {
      for (BroadcastReceiver receiver : receivers) {
        BaseMethod.removeReceiver(receiver);
      }
    }
  }

  /**
   * Logs in with the account and password kept by AccountStore. The callback records an ICAN_USER
   * session under that account, shows the login message, asks billing to query inventory and then
   * fires afterLoginAccount with the reply's info.
   */
  void loginWithSavedAccount() {
    String account = AccountStore.getInstance(this.context).getSavedAccount();
    PlatformApi.loginAccount(account, AccountStore.getInstance(this.context).getSavedPassword(), new ApiCallBack() {
      @Override
      public void run() {
        Session.setLogin(account, Session.LoginType
            .ICAN_USER, getInfo().get("info"));
        BaseMethod.showLoginMessage();
        // The inventory query is wrapped so that an exception there is only printed and
        // afterLoginAccount still fires.
        try {
          BaseMethod.getInAppBilling().getBillingHelper().queryInventory(BaseMethod.getInAppBilling().queryListener);
        } catch (Exception e) {
          e.printStackTrace();
        }

        BaseMethod.fireNotification("afterLoginAccount", getInfo().get("info"));
      }
    });
  }
}
