/*
 * Static helper hub for an SDK's on-screen panels. It holds one shared Context, set through
 * setContext, that every view factory, resource lookup, dialog and system-service call reads, so
 * setContext has to run before anything else. Sizes given in dp are turned into pixels through
 * getScale, and screen size and density are cached in static fields on their first non-zero read.
 * Components talk over one LocalBroadcastManager: fireNotification sends an "info" extra
 * synchronously, and the listen methods forward it by reflection or into an ApiCallBack, with two
 * lists that let bulk unregistering happen later. A view stack tracks open panels, and
 * sendAsyncHttpRequest routes Volley responses either to a callback or to a notification.
 */
package com.fenranix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.fenranix.lib.billing.InAppBillingHelper;
import com.fenranix.lib.provision.GamePlay;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.login.PagePanel;
import com.fenranix.lib.provision.account.view.FloatingWindowView;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 此類別提供了不需要跪在哪種情況下都可以使用的一般性方法
 */
@SuppressLint({ "InlinedApi", "NewApi" })
public class BaseMethod {

    // Shared by nearly every method here, including view constructors, getIdentifier lookups and
    // getSystemService calls. It stays null until setContext is called.
    private static Context context;
    public static LocationManager locationManager;
    // Created lazily by showProgressDialog and reused on later calls. hideProgressDialog dismisses
    // it but keeps the reference, so the next show reuses the same dialog.
    private static ProgressDialog progressDialog;
    // Filled in by getLocalBroadcastManager. Every fireNotification and listen method in this
    // class goes through this one instance, so sender and receivers meet here.
    private static LocalBroadcastManager broadcastManager;
    // Open views in order, with the last element as the top. push appends to it, peek reads its
    // end, and removeTopFromStack drops that end.
    private static List<View> stack = new ArrayList();
    public static FloatingWindowView floatView;
    // Holds only receivers created by listenReceiver. resetAfterReceiver unregisters them and then
    // swaps in a new empty list.
    private static List<BroadcastReceiver> receivers = new ArrayList();
    // Replaced with a new Point on each getScreenSize call, so it holds only the most recent
    // measurement.
    private static Point screenSize;
    private static RequestQueue requestQueue;

    // Zero here and in the next three fields means "not measured yet". The getters fill them on
    // first use, and nothing in this class resets them, so later rotations keep the first values.
    private static float width = 0.0F;
    private static float height = 0.0F;
    private static float scaleWidth = 0.0F;
    private static float scaleHeight = 0.0F;

    // Null until initInAppBilling runs, and getInAppBilling returns whatever is here.
    private static InAppBillingHelper inAppBilling;
    // Display density cache with 0 as the unset marker. getScaleSize and every dp-based layout
    // helper read it.
    private static float scale = 0.0f;

    public static String advertisingId;
    // Holds receivers created by listenNotification(name, callback). removeAllReceivers
    // unregisters and replaces it, and removeReceiver takes single entries out.
    public static List<BroadcastReceiver> allReceivers = new ArrayList();

    // Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
    // that first loads this class.
    protected static Handler mainUiHandler = new Handler();
    // Filled by getAppVersion once a PackageManager lookup succeeds.
    private static String appVersion;

    // Builds the Volley queue on first use from the current context, so an HTTP request sent
    // before setContext has nothing to build it from.
    private static RequestQueue getRequestQueue(){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(BaseMethod.context);
        }
        return requestQueue;
    }

    // One Gson instance for the whole SDK. getGson only rebuilds it if this field is null.
    private static Gson gson = new Gson();

    // Returns a listener that fires the named notification with null params. fireNotification then
    // replaces the null with its default "no data" JSON string.
    public static OnClickListener addOnClickListener(final String action) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.w("baseMethod","onclick event");
                BaseMethod.fireNotification(action, null);
            }
        };
    }
    // 動畫
    public static void applyAlphaAnimation(View view, float fromAlpha, float toAlpha, int duration) {

        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(duration);
        // fillAfter keeps the view drawn at toAlpha after the animation ends. This changes only
        // how the view is drawn, not its alpha property.
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }


    // A TranslateAnimation moves only the drawing, so this method shifts the panel visually and
    // then writes the same offset into its margins. Example: leftMargin 0 with deltaX -300 ends
    // with leftMargin -300, and the notification fires after that.
    public static void applyAnimation(final PagePanel panel, final int deltaX, final int deltaY, int duration, final String notification) {
        TranslateAnimation animation = new TranslateAnimation(0, deltaX, 0, deltaY);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fillAfter transform is cleared before the margins change. Otherwise the
                // panel would carry both the kept transform and the new margin, landing 2×deltaX
                // away.
                panel.clearAnimation();
                try {
                    // RelativeLayout params are tried first. Under a FrameLayout parent the cast
                    // throws ClassCastException, and the catch block applies the same shift to
                    // FrameLayout params.
                    RelativeLayout.LayoutParams params = (LayoutParams) panel.getLayoutParams();
                    params.leftMargin += deltaX;
                    params.topMargin += deltaY;
                    panel.setLayoutParams(params);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, params);
                } catch (Exception e) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
                    params.leftMargin += deltaX;
                    params.topMargin += deltaY;
                    panel.setLayoutParams(params);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, params);
                }
                // Runs only after the margins are committed, so listeners see the panel at its
                // final position.
                if (notification != null) {
                    BaseMethod.fireNotification(notification, null);
                }
            }
        });
        panel.startAnimation(animation);
    }

    // Plays a caller-supplied animation and then calls the callback. Unlike the translate variants
    // it leaves layout params alone, so the callback must set any final position, as openView
    // does.
    public static void applyAnimation(final PagePanel panel, Animation animation, final AnimationCallback callback) {
        animation.setFillAfter(true);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }
        });
        panel.startAnimation(animation);
    }

    // Same shift-then-commit flow as the translate variant of applyAnimation, but it ends by
    // calling ApiCallBack.run instead of firing a notification.
    public static void applyAnimationWithCallback(final PagePanel panel, final int deltaX, final int deltaY, int duration, final ApiCallBack callback) {
        TranslateAnimation animation = new TranslateAnimation(0, deltaX, 0, deltaY);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        // The hardware layer is used only while the animation runs. onAnimationEnd sets it back to
        // LAYER_TYPE_NONE before touching the layout.
        panel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Dropping the layer first means the margin change below is drawn without the
                // temporary layer.
                panel.setLayerType(View.LAYER_TYPE_NONE, null);
                panel.clearAnimation();
                try {
                    RelativeLayout.LayoutParams params = (LayoutParams) panel.getLayoutParams();
                    params.leftMargin += deltaX;
                    params.topMargin += deltaY;
                    panel.setLayoutParams(params);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, params);
                } catch (Exception e) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
                    params.leftMargin += deltaX;
                    params.topMargin += deltaY;
                    panel.setLayoutParams(params);
                    ((ViewGroup) panel.getParent()).updateViewLayout(panel, params);
                }
                if (callback != null) {
                    callback.run();
                }
            }
        });
        panel.startAnimation(animation);
    }

    // 以反射呼叫目標物件上接收一個參數的方法
    private static void invokeListener(Object object, String method, Object value) {
        try {
            // getMethod finds only a public method whose single parameter is declared exactly as
            // Object. A narrower parameter type, or a wrong name, ends in the silent
            // NoSuchMethodException branch, and the listener is simply not called.
            Method m = object.getClass().getMethod(method, Object.class);
            m.invoke(object, value);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Turns each byte into two lowercase hex digits, high nibble first. Masking with 0x0f after
    // the shift removes sign extension: byte -1 (0xFF) >> 4 is -1, masked to 15 → 'f', so it
    // becomes "ff". An empty array returns "".
    public static String bytesToHex(byte[] bytes) {

        char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        StringBuffer hexChars = new StringBuffer();
        for (int j = 0; j < bytes.length; j++) {
            hexChars.append(hexArray[(bytes[j] >> 4) & 0x0f]);
            hexChars.append(hexArray[bytes[j] & 0x0f]);
        }
        return hexChars.toString();
    }

    // 檢查網路是否是wifi
    public static boolean checkIfWifi() {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the Wi-Fi network entry, so a device on mobile data alone returns false.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    public static int colorWithAlpha(int red, int green, int blue, float alpha) {
        // Alpha runs from 0 to 1 and is scaled and truncated to 0–255. Example: 0.5 → (int)127.5 →
        // 127.
        return Color.argb((int) (255 * alpha), red, green, blue);
    }

    // Arguments are in dp and go through initLayoutParams. Negative sizes such as MATCH_PARENT
    // pass through unscaled, and the container is anchored to the parent's top-left.
    public static RelativeLayout createContainer(int width, int height, int left, int top, int right, int bottom) {

        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(initLayoutParams(width, height, left, top, right, bottom));
        return container;
    }

    public static ImageView createImageView(int width, int height, int left, int top, int right, int bottom, String imagePath) {

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(initLayoutParams(width, height, left, top, right, bottom));
        // getDrawable resolves the image by name in this app's package. A missing name gives
        // resource id 0.
        imageView.setImageResource(getDrawable(imagePath));

        return imageView;
    }

    public static TextView createLabel(int width, int height, int left, int top, int right, int bottom, String text) {

        TextView label = new TextView(context);
        label.setLayoutParams(initLayoutParams(width, height, left, top, right, bottom));
        label.setText(text);
        return label;
    }

    // 停用所有子元件（PagePanel 除外）
    public static void disableChildrenView(ViewGroup viewGroup) {
        // Walks the tree depth-first. A PagePanel child is skipped along with its whole subtree,
        // so nested panels stay enabled while everything around them is disabled.
        viewGroup.setEnabled(false);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof PagePanel) {
            } else if (view instanceof ViewGroup) {
                disableChildrenView((ViewGroup) view);
            } else {
                view.setEnabled(false);
            }
        }
    }

    // Unlike disableChildrenView, this makes no PagePanel exception, so it re-enables every
    // descendant, including panels that were never disabled.
    public static void enableChildrenView(ViewGroup viewGroup) {
        viewGroup.setEnabled(true);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof ViewGroup) {
                enableChildrenView((ViewGroup) view);
            } else {
                view.setEnabled(true);
            }
        }
    }

    // ========================================================================
    // ==================== 廣播接收與發佈事件 ===============================
    // ========================================================================
    public static void fireNotification(String name, Object params) {
        // The name becomes the intent action that receivers filter on. params must be
        // Serializable, or the cast throws before anything is sent.
        Intent intent = new Intent(name);

        // The listen methods read "info" from the extras, so null params become a JSON string to
        // make sure a payload is always attached.
        params = params != null ? params : new String("{\"message\":\"no data\"}");
        intent.putExtra("info", (Serializable) params);
        // sendBroadcastSync runs every matching receiver on the calling thread before it returns,
        // so their side effects are done by the time the log line runs.
        getLocalBroadcastManager().sendBroadcastSync(intent);
        Log.w("BaseMethod","======= fireNotification:"+name);
    }

    public static int getAPIVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(BaseMethod.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Callers get an empty string instead of null when the platform has no id.
        if(androidId == null){
            androidId = "";
        }

        return androidId;
    }

    public static int getAnim(String name) {
        // getAnim, getColor, getDrawable and getString all resolve a resource by name in the app's
        // own package. getIdentifier returns 0 when the name is not found.
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    public static String getAppVersion() {

        // The first successful lookup is cached. If the package lookup fails, null is returned and
        // appVersion stays null, so the next call tries again.
        if(appVersion == null){
            String version = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return version;
        }
        else {
            return appVersion;
        }
    }

    public static int getColor(String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static Context getContext(){
        return context;
    }

    public static int getDrawable(String imageName) {
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    private static GamePlay gamePlay;
    // Created lazily on first request. After that the same GamePlay instance is shared by every
    // caller.
    public static GamePlay getGamePlay() {
        if(gamePlay==null){
            gamePlay = new GamePlay();
        }
        return gamePlay;
    }

    public static Gson getGson() {
        if(gson==null){
            gson = new Gson();
        }
        return gson;
    }

    public static float getHeight() {
        // Height in pixels from getScreenSize, cached after the first non-zero read.
        if(height == 0) {
            height = getScreenSize().y;
        }
        return height;
    }

    public static InAppBillingHelper getInAppBilling() {
        return inAppBilling;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        // Created on first use from the current context and reused after that, even if setContext
        // later changes the context.
        if(broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }
        return broadcastManager;
    }

    public static Handler getMainUiHandler() {
        return mainUiHandler;
    }

    public static ViewGroup getParentView(View view) {
        // Casts the ViewParent, so a detached view returns null.
        return (ViewGroup)view.getParent();
    }

    // ==================================================================
    // ==================== 遊戲畫面轉換事件 取得遊戲方向 ===============
    // ==================================================================
    public static int getRotation() {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Returns one of the Surface.ROTATION_* constants, measured from the display's natural
        // orientation.
        return display.getRotation();
    }

    public static float getScale() {
        if(scale == 0) {
            // Pixels per dp, for example 3.0 on a 480 dpi screen. Cached once it has been read.
            scale = context.getResources().getDisplayMetrics().density;
        }
        return scale;
    }

    public static float getScaleHeight() {
        if(scaleHeight == 0) {
            // Screen height in dp. Example: 1920 px / 3.0 = 640.
            scaleHeight = getHeight() / getScale();
        }
        return scaleHeight;
    }

    public static int getScaleSize(int value) {
        // Converts dp to px and truncates. Example: 35 dp at density 2.75 → 96.25 → 96. A negative
        // input such as -1 gives -2 at that density, which is why the layout helpers keep negative
        // sizes unscaled.
        return (int)(value*getScale());
    }

    public static float getScaleWidth() {
        if(scaleWidth == 0) {
            scaleWidth = getWidth() / getScale();
        }
        return scaleWidth;
    }

    // ===============================================================
    // ========== 取得螢幕尺寸：如果螢幕尺寸是等於真實螢幕尺寸="取得方式置換" ==
    // ===============================================================
    public static Point getScreenSize() {

        // Measures again on every call and overwrites the screenSize field. From API 13 the
        // context is cast to Activity, so a non-Activity context throws here.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenSize = new Point();
        if(getAPIVersion() >= 13) {

            // With the immersive-sticky flag set, the full physical size is used, including the
            // area the system bars would cover. Otherwise only the usable app area is used.
            if((((Activity) context).getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) {
                display.getRealSize(screenSize);
            } else {
                display.getSize(screenSize);
            }
        } else {
            screenSize.set(display.getWidth(), display.getHeight());
        }
        return screenSize;
    }

    public static List getStack() {
        // Returns the live list, so changes made by the caller change the stack itself.
        return stack;
    }

    public static int getStackSize() {

        if (stack != null) {
            return stack.size();
        } else {
            return 0;
        }
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own "status_bar_height" dimension in the "android" package. If
        // it is not found, the result stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getString(String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static float getWidth() {
        if(width == 0) {
            width = getScreenSize().x;
        }
        return width;
    }

    public static void hideKeyboard() {
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void hideProgressDialog() {
        // Does nothing if no dialog has been created yet.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // Builds a read-only account row: an icon sized to width dp, the session user name in a
    // disabled 190 dp field, and a logout button that calls GameProxy.logout. The row is appended
    // to contentMemberForm.
    public static void initAccountField(EditText inputField, int width, LinearLayout contentMemberForm) {

        LinearLayout accountField = new LinearLayout(context);
        accountField.setLayoutParams(initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        accountField.setPadding(getScaleSize(0), getScaleSize(10), getScaleSize(0), getScaleSize(5));

        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        ImageView iconImage = new ImageView(context);
        iconImage.setImageResource(getDrawable("index_acc"));
        iconImage.setLayoutParams(new RelativeLayout.LayoutParams(getScaleSize(width), getScaleSize(35)));
        container.addView(iconImage);

        accountField.addView(container);

        RelativeLayout inputContainer = new RelativeLayout(context);

        RelativeLayout.LayoutParams innerInputFieldContainerLp = new RelativeLayout.LayoutParams(getScaleSize(233), LayoutParams.WRAP_CONTENT);
        inputContainer.setLayoutParams(innerInputFieldContainerLp);
        // The margin is changed after setLayoutParams. It still applies because the container
        // holds this same params object and reads it when it is laid out.
        innerInputFieldContainerLp.leftMargin = getScaleSize(35);

        EditText textField = new EditText(context);
        textField.setSingleLine();
        textField.setText(Session.getUserName());
        textField.setBackgroundColor(Color.TRANSPARENT);
        textField.setTextSize(14);
        textField.setLayoutParams(new RelativeLayout.LayoutParams(getScaleSize(190), LayoutParams.WRAP_CONTENT));
        textField.setEnabled(false);
        textField.setPadding(getScaleSize(8), getScaleSize(7), getScaleSize(8), getScaleSize(7));

        // 登出
        RelativeLayout logoutBtnContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams logoutBtnLp = new RelativeLayout.LayoutParams(getScaleSize(40), getScaleSize(31));
        // At 195 dp the button starts just past the 190 dp name field, inside the 233 dp
        // container, so the two do not overlap.
        logoutBtnLp.leftMargin = getScaleSize(195);
        logoutBtnLp.topMargin = getScaleSize(2);
        logoutBtnContainer.setLayoutParams(logoutBtnLp);
        logoutBtnContainer.setClickable(true);
        logoutBtnContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GameProxy.logout();
            }
        });

        ImageView logoutIcon = new ImageView(context);
        logoutIcon.setImageResource(getDrawable("btn_logout"));
        logoutBtnContainer.addView(logoutIcon);


        inputContainer.addView(logoutBtnContainer);
        inputContainer.addView(textField);
        container.addView(inputContainer);
        contentMemberForm.addView(accountField);

    }

    // Adds an icon row to contentMemberForm and returns it. The listener goes on the image, not
    // the row, so only the image area is clickable.
    public static LinearLayout initButton(int iconId, int width, OnClickListener onClick, LinearLayout contentMemberForm) {

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setLayoutParams(BaseMethod.initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        buttonRow.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(BaseMethod.initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        ImageView iconImage = new ImageView(context);
        iconImage.setImageResource(iconId);
        iconImage.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(width), BaseMethod.getScaleSize(35)));
        container.addView(iconImage);

        buttonRow.addView(container);

        if (onClick != null) {
            iconImage.setOnClickListener(onClick);
        }

        contentMemberForm.addView(buttonRow);

        return buttonRow;
    }

    public static void initInAppBilling() {
        // Uses the current context and the session's extra info. getInAppBilling returns null
        // until this has run.
        inAppBilling = new InAppBillingHelper(context, Session.getExtraInfo());
    }

    //構框架排列
    public static LayoutParams initLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        int widthSize = getScaleSize(width);
        int heightSize = getScaleSize(height);

        widthSize = width >= 0 ? widthSize : width;
        heightSize = height >= 0 ? heightSize : height;

        LayoutParams params = new LayoutParams(widthSize, heightSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        params.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right), getScaleSize(bottom));
        return params;
    }

    // Same dp conversion as initLayoutParams, but for LinearLayout children and without alignment
    // rules.
    public static LinearLayout.LayoutParams initLinearLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        int widthSize = getScaleSize(width);
        int heightSize = getScaleSize(height);

        widthSize = width >= 0 ? widthSize : width;
        heightSize = height >= 0 ? heightSize : height;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthSize, heightSize);
        params.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right), getScaleSize(bottom));
        return params;
    }

    // The initReal variants take pixel values unchanged, with no density scaling.
    public static RelativeLayout.LayoutParams initRealLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        params.setMargins(left, top, right, bottom);
        return params;
    }

    public static LinearLayout.LayoutParams initRealLinearLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    public static TableLayout.LayoutParams initRealTableLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    public static TableRow.LayoutParams initRealTableRowLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    // Same dp rules as initLayoutParams for TableLayout and TableRow children: non-negative values
    // are scaled, negative size constants are passed through.
    public static TableLayout.LayoutParams initTableLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        int widthSize = getScaleSize(width);
        int heightSize = getScaleSize(height);

        widthSize = width >= 0 ? widthSize : width;
        heightSize = height >= 0 ? heightSize : height;

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(widthSize, heightSize);
        params.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right), getScaleSize(bottom));
        return params;
    }

    public static TableRow.LayoutParams initTableRowLayoutParams(int width, int height, int left, int top, int right, int bottom) {

        int widthSize = getScaleSize(width);
        int heightSize = getScaleSize(height);

        widthSize = width >= 0 ? widthSize : width;
        heightSize = height >= 0 ? heightSize : height;

        TableRow.LayoutParams params = new TableRow.LayoutParams(widthSize, heightSize);
        params.setMargins(getScaleSize(left), getScaleSize(top), getScaleSize(right), getScaleSize(bottom));
        return params;
    }

    public static void inputField(int iconId, int width, EditText textField, boolean isPasswordField, LinearLayout contentMemberForm, int inputFieldWidth) {
        // Delegates with no extra icon view.
        inputMobileField(iconId, width, textField, isPasswordField, contentMemberForm, inputFieldWidth, null);
    }

    // Builds a labelled input row in contentMemberForm: the icon image, an optional extra view in
    // the same container, and the text field inside an inner container. If textField is null, a
    // new EditText is created but not returned, so a caller that needs the typed text must pass
    // its own.
    public static void inputMobileField(int iconId, int width, EditText textField, boolean isPasswordField, LinearLayout contentMemberForm, int inputFieldWidth, RelativeLayout icon) {

        //account field
        LinearLayout accountField = new LinearLayout(context);
        accountField.setLayoutParams(initLinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        accountField.setPadding(getScaleSize(0), getScaleSize(10), getScaleSize(0), getScaleSize(5));

        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(initLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        ImageView iconImage = new ImageView(context);
        iconImage.setImageResource(iconId);
        iconImage.setLayoutParams(new RelativeLayout.LayoutParams(getScaleSize(width), getScaleSize(35)));
        container.addView(iconImage);
        accountField.addView(container);

        if(icon != null) {
            container.addView(icon);
        }

        RelativeLayout innerInputFieldContainer = new RelativeLayout(context);

        RelativeLayout.LayoutParams innerInputFieldContainerLp = new RelativeLayout.LayoutParams(getScaleSize(inputFieldWidth), LayoutParams.WRAP_CONTENT);
        innerInputFieldContainer.setLayoutParams(innerInputFieldContainerLp);
        // Both terms of the margin equal the icon width minus the inner width. Example: width 300,
        // inputFieldWidth 233, density 2 → 600 − 466 = 134 and 134/2 + 134/2 = 134. The inner
        // container's right edge then lines up with the icon's right edge.
        int innerPadding = getScaleSize(width) - innerInputFieldContainerLp.width;
        innerInputFieldContainerLp.leftMargin = (innerPadding)/2 + ((iconImage.getLayoutParams().width - innerInputFieldContainerLp.width)/2);

        textField = textField == null ? new EditText(context) : textField;

        textField.setSingleLine();
        textField.setBackgroundColor(Color.TRANSPARENT);
        textField.setTextSize(14);
        textField.setPadding(getScaleSize(8), getScaleSize(7), getScaleSize(8), getScaleSize(7));

        if(isPasswordField) {
            // Masks the typed characters. Without a transformation method the field shows plain
            // text.
            textField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // The field fills the inner container, whose width set by inputFieldWidth controls how
        // wide the typing area is.
        textField.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        innerInputFieldContainer.addView(textField);

        container.addView(innerInputFieldContainer);
        contentMemberForm.addView(accountField);
    }

    // ==================================================================
    // ==================== 遊戲畫面轉換事件結束結束 ==============
    // ==================================================================

    // ==================================================================
    // ==================== 判斷方向事件 ============================================
    // ==================================================================
    public static boolean isDefaultLandscape() {

        // Works out whether the display's natural orientation is landscape by comparing rotation
        // with the current shape. Example: a tablet showing 800×1280 at ROTATION_90 is
        // portrait-shaped while turned, so it returns true. A square screen returns false in both
        // branches.
        boolean isLandscape = false;

        if ((getRotation() == Surface.ROTATION_90) || (getRotation() == Surface.ROTATION_270)) {

            if (getScreenSize().x < getScreenSize().y) {

                isLandscape = true;

            }

        } else if ((getRotation() == Surface.ROTATION_0) || (getRotation() == Surface.ROTATION_180)) {

            if (getScreenSize().x > getScreenSize().y) {

                isLandscape = true;
            }

        }
        return isLandscape;
    }
    // ==================================================================
    // ==================== 判斷方向事件結束 ==========================================================
    // ================================================================
    // ==================================================================
    // ==================== 判斷手機機器是否有安裝GOOGLE 服務 ===================
    // ==================================================================
    public static boolean isGooglePlayInstalled(Context context) {

        boolean isGooglePlayInstalled = false;

        // Asks whether the Play Store package offers the billing bind service. A non-empty list of
        // matching services means true.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        try {

            if (context.getPackageManager().queryIntentServices(intent, 0) != null) {
                //check if there is any apps installed that can handle this service
                if (!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                    //if it is not empty then it means Google Play is installed
                    isGooglePlayInstalled = true;
                }
            }
        } catch (Exception e) {
            // Any failure during the query is logged, and the method reports false.
            Log.e("iap", e.getMessage(), e);
        }
        return isGooglePlayInstalled;
    }
    // ===================================================================
    // ===================== 判斷手機是否為平板方法 ======================
    // ==================================================================

    public static boolean isTabletDevice(Context activityContext) {

        // Size bits of 3 or more mean LARGE or XLARGE screens. Those count as tablets only in the
        // listed density buckets, so a large screen at, for example, 480 dpi returns false. The
        // cast requires an Activity context.
        boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3);

        if (device_large) {

            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) activityContext;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }

        return false;
    }
    // ==================================================================
    // ====================== 判斷手機是否為平版方法結束 ===================
    // ==================================================================

    // ==================================================================
    // ==================== 客戶端事件 ==============================================
    // ==================================================================
    // 負責任何時候都一直監聽廣播事件 廣播監聽不會自動取消
    public static BroadcastReceiver listenAlways(final String name, final ApiCallBack onAction) {
        // This receiver is not added to either tracking list, so resetAfterReceiver and
        // removeAllReceivers never unregister it. The caller must keep the return value to remove
        // it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(name);

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(name)) {
                    if (intent.getExtras() != null) {
                        Object params = intent.getExtras().get("info");
                        // Only runs when extras exist, which always holds for broadcasts from
                        // fireNotification. The payload is cast to String, so a non-String info
                        // object throws ClassCastException inside the receiver.
                        onAction.getInfo().put("info", (String) params);
                        onAction.run();
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        return broadcastReceiver;
    }

    // 註冊廣播接收事件
    @SuppressWarnings("unchecked") public static BroadcastReceiver listenNotification( final Object target, final String methodName, final String notificationName ) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(notificationName);

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(notificationName)) {

                    Object value = null;

                    if (intent.getExtras() != null) {
                        value = intent.getExtras().get("info");
                    }

                    BaseMethod.invokeListener(target, methodName, value);
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        return broadcastReceiver;
    }

    // 註冊廣播接收事件 (可以回呼)
    public static  BroadcastReceiver listenNotification(final String name, final ApiCallBack onAction) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(name);

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(name)) {
                    if (intent.getExtras() != null) {
                        Object params = intent.getExtras().get("info");
                        // The callback's info map is shared across deliveries, so each broadcast
                        // overwrites "info" before run is called.
                        onAction.getInfo().put("info", (String) params);
                        onAction.run();
                    }
                }
            }
        };

        // Tracked in allReceivers so that removeAllReceivers or resetAfterReceiver can
        // unregister it.
        BaseMethod.allReceivers.add(broadcastReceiver);
        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        return broadcastReceiver;
    }

    // 註冊廣播接收事件 (由 resetAfterReceiver 取消)
    public static BroadcastReceiver listenReceiver(final String name, final ApiCallBack onAction) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(name);

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(name)) {
                    if (intent.getExtras() != null) {
                        Object params = intent.getExtras().get("info");
                        onAction.getInfo().put("info", (String) params);
                        onAction.run();
                    }
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
        // Added to the list after registering, so a later resetAfterReceiver finds it.
        receivers.add(broadcastReceiver);
        return broadcastReceiver;
    }

    // ==================================================================
    // ==================== 客戶端事件結束 ===================================================
    // ================================================================
    // ==================================================================
    // ==================== 伺服器事件 ================================================
    // ==================================================================
    // MD5輸入
    public static String md5(String value) {
        String result = null;
        try {
            MessageDigest mdd = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes that charset's
            // bytes. The hex result is 32 lowercase characters, or null if MD5 is unavailable.
            mdd.update(value.getBytes());
            result = bytesToHex(mdd.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static android.app.AlertDialog newAlertDialog(String title, String message) {
        // Shows a dialog with only the default confirm button and no listener, so pressing it just
        // dismisses the dialog.
        return newAlertDialog(title, message, null, null, null, null);
    }

    // 建立並顯示對話框
    @SuppressWarnings("deprecation")
    public static android.app.AlertDialog newAlertDialog(String title, String message, String positiveButtonText, final DialogInterface.OnClickListener onPositiveButtonClick, String negativeButtonText, DialogInterface.OnClickListener onNegativeButtonClick) {
        try {
            // The light device-default theme is applied. Any failure, including a context that is
            // not an Activity, falls to the catch block and returns null, so callers must check
            // for null.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            title = title != null ? title : "";

            if (title != null) {
                builder.setTitle(title);
            }

            if (message != null) {
                builder.setMessage(message);
            }

            if (positiveButtonText != null) {
                builder.setPositiveButton(positiveButtonText, onPositiveButtonClick);
            } else {
                // Without positive button text, a button labelled 確定 (OK) with no listener is
                // added, so every dialog has a way to close it. setCancelable(false) below
                // disables back-button dismissal.
                builder.setPositiveButton("確定", null);
            }

            if (negativeButtonText != null) {
                builder.setNegativeButton(negativeButtonText, onNegativeButtonClick);
            }

            builder.setCancelable(false);
            android.app.AlertDialog alertDialog = builder.create();

            // The window is shown while not focusable, given the activity's system UI visibility
            // flags, and then made focusable. This way the dialog carries the activity's immersive
            // and bar settings before it takes focus.
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.show();
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            return alertDialog;

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    // Slides whereToSwipe out with the "out_to_left" animation and adds whereToOpen to the same
    // parent right away, not when the animation ends. Both panels must sit under a RelativeLayout,
    // because the callback casts their params.
    public static void openView(final PagePanel whereToSwipe, PagePanel whereToOpen) {

        AnimationCallback callback = new AnimationCallback() {
            @Override
            public void onAnimationEnd() {
                RelativeLayout.LayoutParams params = (LayoutParams)whereToSwipe.getLayoutParams();
                // Moves the old panel one screen width to the left of the parent, using
                // returnOrientationWidth, so it stays off screen after the animation.
                params.leftMargin = -BaseMethod.returnOrientationWidth();
                whereToSwipe.setLayoutParams(params);
            }
        };

        Animation animation =  AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_left"));
        BaseMethod.applyAnimation(whereToSwipe, animation, callback);

        ViewGroup parent = (ViewGroup)whereToSwipe.getParent();
        parent.addView(whereToOpen);

    }

    public static void paymentLoadEnd() {
        // paymentLoadEnd and paymentLoading only fire their named notification with the default
        // "no data" payload.
        BaseMethod.fireNotification("paymentView_loadEnd", null);
    }

    public static void paymentLoading() {
        BaseMethod.fireNotification("paymentView_loading", null);
    }

    public static View peek() {
        // Returns the last pushed view, or null when the stack is empty.
        if (stack.size() > 0) {
            return stack.get(stack.size() - 1);
        }
        return null;
    }

    public static void push(View view) {
        stack.add(view);
    }

    public static void removeAllReceivers() {
        // Unregisters each tracked receiver and then replaces the list, so receivers registered
        // later start from an empty list.
        for(int x = 0; x < allReceivers.size(); x++) {
            getLocalBroadcastManager().unregisterReceiver(allReceivers.get(x));
        }

        allReceivers = new ArrayList();
    }

    public static void removeReceiver(BroadcastReceiver receiver) {
        // Works for receivers from any listen method. Removing a receiver that is not in
        // allReceivers has no effect on the list, and the receiver is still unregistered.
        if(allReceivers != null){
            allReceivers.remove(receiver);
            getLocalBroadcastManager().unregisterReceiver(receiver);
        }
    }

    public static void removeReceivers(Map<String, BroadcastReceiver> receiverDic) {
        // Unregisters every value in the map. The map itself, and neither tracking list, is
        // changed.
        Iterator iterator = receiverDic.values().iterator();
        while(iterator.hasNext()) {
            BroadcastReceiver receiver = (BroadcastReceiver) iterator.next();
            getLocalBroadcastManager().unregisterReceiver(receiver);
        }
    }

    public static void removeTopFromStack() {
        // The stack must be non-empty and its top must be a PagePanel. Its orientation listener is
        // disabled before the view is removed from the stack.
        PagePanel panel = (PagePanel)BaseMethod.peek();
        panel.orientationListener.disable();
        BaseMethod.stack.remove(BaseMethod.stack.size() -1);
    }

    public static void resetAfterReceiver() {
        for(int x = 0; x < receivers.size(); x++) {
            getLocalBroadcastManager().unregisterReceiver(receivers.get(x));
        }

        // A fresh list replaces the old one after every receiver is unregistered.
        // resetAfterReceiver then also clears allReceivers.
        receivers = new ArrayList();
        removeAllReceivers();
    }
    // ===============================================================
    // ================ 發送Receiver 廣播接收事件 ===============================
    // ===============================================================
    // ==================================================================
    // ==================== 伺服器事件結束 ================================================
    // ==================================================================

    // ==================================================================
    // ==================== 判斷目前尺寸應該使用哪個方向尺寸 ================================================
    // ==================================================================
    public static int returnOrientationWidth() {

        // Rotation 90/270 returns the larger of x and y, and rotation 0/180 returns the smaller.
        // Example: a 1080×1920 phone at ROTATION_0 gives 1080, and at ROTATION_90 (1920×1080)
        // gives 1920. Both are the current width. A 1280×800 tablet at ROTATION_0 gives 800.
        int size = 0;

        if ((getRotation() == Surface.ROTATION_90) || (getRotation() == Surface.ROTATION_270)) {

            size = getScreenSize().y;

            if (getScreenSize().x > getScreenSize().y) {
                size = getScreenSize().x;
            }

        } else if ((getRotation() == Surface.ROTATION_0) || (getRotation() == Surface.ROTATION_180)) {

            size = getScreenSize().x;

            if (getScreenSize().x > getScreenSize().y) {
                size = getScreenSize().y;
            }
        }

        return size;
    }

    public static void sendAsyncHttpRequest(int method, String url, Map params, final String action, final ApiCallBack callback) {

        // HttpSetup.ensureInitialized is called before the request is built.
        HttpSetup.ensureInitialized();

        // A null params map becomes an empty map, so getParams never hands Volley null.
        if(params == null) {
            params =  new HashMap();
        }

        final Map postParams = params;

        StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers responses on the main thread. A callback, if present,
                        // gets the raw body in its info map. Otherwise the body is broadcast under
                        // the action name.
                        if(callback != null){
                            callback.getInfo().put("info", response);
                            callback.run();
                        }
                        else{
                            BaseMethod.fireNotification(action, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("baseMethod", "error:" + error.getMessage(), error);
                        if(callback != null) {
                            // Errors do not reach the caller as exceptions. They arrive as the
                            // fixed string {error:"true"}, through the same
                            // callback-or-notification route as success.
                            callback.getInfo().put("info", "{error:\"true\"}");
                            callback.run();
                        }
                        else {
                            BaseMethod.fireNotification(action, "{error:\"true\"}");
                        }
                    }
                }
        ){
            @Override
            protected Map<String,String> getParams(){
                // Volley uses getParams as the form-encoded body for POST and PUT requests, so for
                // GET the map is not sent.
                return postParams;
            }

        };
        // 30 s timeout, one retry and backoff multiplier 1.0. The retry waits 30000 + 30000×1.0 =
        // 60000 ms, so one request can take about 90 s before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        BaseMethod.getRequestQueue().add(stringRequest);
    }

    // Several methods cast this context to Activity (getScreenSize, hideKeyboard, and the dialogs),
    // so it must be an Activity for them to work.
    public static void setContext(Context context) {
        // Values cached from an earlier context (density, screen size, broadcast manager, request
        // queue, progress dialog) are kept when the context is replaced.
        BaseMethod.context = context;
    }

    public static void showLoginMessage() {
        // Shows a floating welcome message (歡迎你, "welcome") with the current session user name.
        GameProxy.showFloatingMessage("歡迎你！"+Session.getUserName()+"！");
    }

    // ===============================================================
    // ================ progressDialog================================
    // ===============================================================
    @SuppressWarnings("deprecation")
    public static void showProgressDialog(String message) {

        try {
            // The dialog is built once with the context of that moment and reused. Later calls
            // only replace the message and show it again.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            }

            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            // Uses the same not-focusable show sequence as newAlertDialog so the activity's system
            // UI flags carry over. Any exception is logged rather than thrown.
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            progressDialog.show();
            progressDialog.getWindow().getDecorView().setSystemUiVisibility(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        } catch(Exception e) {
            Log.e("provision", e.getMessage(), e);
        }
    }

    public static void toast(String text) {
        // Uses Toast.LENGTH_LONG, the longer of the two built-in durations.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void updatePosition(PagePanel panel, int x, int y) {
        // x and y are raw pixels with no dp scaling. The cast requires RelativeLayout params, and
        // unlike the animation helpers there is no FrameLayout fallback.
        RelativeLayout.LayoutParams params = (LayoutParams) panel.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        panel.setLayoutParams(params);
    }
}
