/*
 * Shows one full-screen page of a stacked navigation UI. The one-argument constructor measures the
 * screen, pushes the page onto the stack kept by BaseMethod, slides it in from the right and
 * builds a centred frame holding a header bar and a scrolling body. width and height hold the
 * frame size, and baseWidth and baseHeight the full screen; an orientation listener recomputes
 * both, and relayout resizes the existing views to match. goBack, popToRoot and popStackTo remove
 * pages from both the parent view and the stack, then slide the new top page back in, while
 * showLoading and hideLoading manage one reusable progress dialog.
 */
package com.fenranix.lib.provision.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.fenranix.lib.AnimationCallback;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;

import java.util.ArrayList;
import java.util.List;

public class PagePanel extends RelativeLayout {

    private Context context;
    protected RelativeLayout headerBar;
    private ImageView headerExtra;
    private ImageView backButton;
    private ImageView closeButton;
    protected int baseWidth;
    protected ScrollView contentScroll;
    protected RelativeLayout frame;
    protected RelativeLayout bodyLayout;
    private ProgressDialog loadingDialog;
    private int refWidthLarge = 853;
    private int refWidthSmall = 480;
    /**
     * Tablet reference size: half of each side, multiplied by BaseMethod.getScale(), becomes the
     * frame size instead of the full screen.
     */
    private int refLongSide = 1280;
    private int refShortSide = 720;
    private int refLargeMax = 1680;
    private int refMidSide = 960;
    /**
     * Given in unscaled units; every use passes through BaseMethod.getScaleSize, and the body and
     * scroll view subtract it from the frame height.
     */
    protected int titleBarHeight = 45;
    /**
     * baseWidth and baseHeight are the full screen, while width and height are the frame; they
     * differ only on tablets, where the frame is centred by half their difference.
     */
    protected int baseHeight;
    private boolean pendingFlag = false;
    /**
     * Copied from BaseMethod.isDefaultLandscape() by updateScreenSize; when true, isLandscape and
     * isPortrait invert their rotation test.
     */
    private boolean defaultLandscape = false;
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    public OrientationEventListener orientationListener;
    protected int width;
    protected int height;
    /**
     * Null until the first updateOrientation call, so that first call never moves stacked pages;
     * afterwards it holds the orientation string from the previous call.
     */
    private String lastOrientation = null;
    private Handler handler = new Handler();
    public Boolean isActive = false;

    protected void pushToStack() {
        BaseMethod.push(this);
    }

    /**
     * Order matters: updateScreenSize fills width and height before buildLayout sizes the frame
     * from them, and the listener is created before it is enabled.
     */
    public PagePanel(Context context) {
        super(context);

        this.context = context;

        initOrientationListener();
        orientationListener.enable();

        updateScreenSize();
        LayoutParams layout = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.setLayoutParams(layout);
        // Registers this page as the new top of the shared stack; goBack and the pop methods later
        // remove it from there.
        pushToStack();

        Animation inAni = AnimationUtils.loadAnimation(context,
                BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, inAni, null);
        buildLayout();
    }

    /**
     * Creates the listener only once; each callback just triggers updateOrientation, which reads
     * the display rotation and ignores the angle it is given.
     */
    protected void initOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(context,
                    SensorManager.SENSOR_DELAY_UI) {

                public void onOrientationChanged(int orientation) {
                    updateOrientation(orientation);
                }
            };
        }
    }

    /**
     * Only stores the context and measures the screen: no listener, stack entry, animation, frame
     * or header bar, so addHeader would find headerBar null on a page made this way.
     */
    public PagePanel(Context context, Boolean isMainWindow) {
        super(context);

        this.context = context;
        updateScreenSize();
    }

    /**
     * Recomputes sizes from the display rotation, then calls relayout on every call, even when the
     * orientation is unchanged. Portrait takes the longer screen side as height: a screen size of
     * (1920, 1080) or (1080, 1920) both give height 1920 and width 1080; landscape takes the
     * shorter side. On a tablet with scale 1.5, the portrait frame becomes 640 * 1.5 = 960 high
     * and 360 * 1.5 = 540 wide.
     */
    public void updateOrientation(int orientation) {

        String newOrientation = null;
        if (isPortrait()) {
            newOrientation = "portrait";
            height = BaseMethod.getScreenSize().y;
            width = BaseMethod.getScreenSize().x;

            if (height < width) {
                height = BaseMethod.getScreenSize().x;
                width = BaseMethod.getScreenSize().y;
            }
            baseHeight = height;
            baseWidth = width;

            if (BaseMethod.isTabletDevice(context)) {
                height = (int) (refLongSide / 2 * BaseMethod.getScale());
                width = (int) (refShortSide / 2 * BaseMethod.getScale());
            }
        } else if (isLandscape()) {

            newOrientation = "landscape";
            height = BaseMethod.getScreenSize().x;
            width = BaseMethod.getScreenSize().y;

            if (height > width) {
                height = BaseMethod.getScreenSize().y;
                width = BaseMethod.getScreenSize().x;
            }

            baseHeight = height;
            baseWidth = width;

            if (BaseMethod.isTabletDevice(context)) {
                height = (int) (refShortSide / 2 * BaseMethod.getScale());
                width = (int) (refLongSide / 2 * BaseMethod.getScale());
            }
        }

        // on an orientation change, move every page below the top one off screen
        if (lastOrientation != null) {
            if (!lastOrientation.equals(newOrientation)
                    && BaseMethod.getStackSize() > 0) {

                // Index 0 is the bottom of the stack; the last index is the visible page and keeps
                // its margin, while the others have their params edited in place.
                for (int i = 0; i < BaseMethod.getStackSize(); i++) {
                    PagePanel pagePanel = (PagePanel) BaseMethod.getStack().get(i);
                    if (i != BaseMethod.getStackSize() - 1) {
                        ((RelativeLayout.LayoutParams) pagePanel
                                .getLayoutParams()).leftMargin = -width;

                    }

                }

            }
        }
        relayout();
        lastOrientation = newOrientation;

    }

    /**
     * Needs width, height, baseWidth and baseHeight already set. The frame margins are written
     * after setLayoutParams, which still takes effect because the same params object stays
     * attached.
     */
    private void buildLayout() {
        frame = new RelativeLayout(this.context);
        LayoutParams frameParams = new RelativeLayout.LayoutParams(width, height);
        frame.setLayoutParams(frameParams);
        frameParams.leftMargin = (baseWidth - width) / 2;
        frameParams.topMargin = (baseHeight - height) / 2;

        this.addView(frame);

        RelativeLayout headBg = BaseMethod.createContainer(
                LayoutParams.FILL_PARENT, titleBarHeight, 0, 0, 0, 0);
        headerBar = new RelativeLayout(this.context);
        headerBar.setBackgroundColor(Color.LTGRAY);

        RelativeLayout.LayoutParams headerBarParams = new RelativeLayout.LayoutParams(
                width, BaseMethod.getScaleSize(titleBarHeight - 1));
        headerBar.setLayoutParams(headerBarParams);
        headBg.setBackgroundColor(Color.WHITE);
        headBg.addView(headerBar);
        frame.addView(headBg);

        bodyLayout = new RelativeLayout(this.context);
        bodyLayout.setBackgroundColor(Color.WHITE);
        // Starts one scaled title height below the top of the frame and takes the rest of the
        // frame height, so body and header do not overlap.
        RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, height
                        - BaseMethod.getScaleSize(titleBarHeight));
        bodyLayout.setLayoutParams(bodyLayoutParams);
        bodyLayoutParams.topMargin = BaseMethod
                .getScaleSize(titleBarHeight);
        contentScroll = new ScrollView(this.context);
        contentScroll.setBackgroundColor(Color.WHITE);
        // Two scaled units narrower and shorter than the area below the title bar.
        FrameLayout.LayoutParams contentScrollParams = new FrameLayout.LayoutParams(
                width - BaseMethod.getScaleSize(2), height
                        - BaseMethod.getScaleSize(titleBarHeight + 2));
        contentScroll.setLayoutParams(contentScrollParams);
        bodyLayout.addView(contentScroll);
        frame.addView(bodyLayout);
    }

    /**
     * Expects this page to be the stack top. It removes this page, then pops until stackIndex
     * pages remain, unregistering the receivers of each page popped in the loop, and slides in the
     * new top. E.g. with five pages, popStackTo(2) removes this page and two more, leaving index 1
     * on top; a stackIndex at or above the remaining size pops nothing more.
     */
    private void popStackTo(int stackIndex) {

        Animation outAni = AnimationUtils.loadAnimation(this.context,
                BaseMethod.getAnim("out_to_right"));
        final PagePanel target = this;
        // The out animation starts before the view is removed; once it ends, its callback sets the
        // page's margin to BaseMethod.returnOrientationWidth().
        BaseMethod.applyAnimation(this, outAni, new AnimationCallback() {
            @Override
            public void onAnimationEnd() {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target
                        .getLayoutParams();
                layoutParams.leftMargin = BaseMethod.returnOrientationWidth();
            }
        });

        ViewGroup parent = BaseMethod.getParentView(target);
        parent.removeView(target);
        BaseMethod.removeTopFromStack();

        while (BaseMethod.getStackSize() > stackIndex) {
            PagePanel page = (PagePanel) BaseMethod.peek();
            page.unregisterReceivers();
            // Every popped page is removed from this page's parent, so all stacked pages must
            // share that parent.
            parent.removeView(page);
            BaseMethod.removeTopFromStack();
        }

        ViewGroup targetView = (ViewGroup) BaseMethod.peek();
        slideInView(targetView);
    }

    /**
     * Hides the soft keyboard, then reapplies the activity decor view's current system UI
     * visibility flags to that same decor view.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) BaseMethod.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        Activity activity = (Activity) getContext();
        activity.getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        ((Activity) this.context)
                                .getWindow()
                                .getDecorView()
                                .getSystemUiVisibility());
    }

    /**
     * The width and height parameters are the icon's unscaled size, while this.width is the frame
     * width. The icon sits nine scaled units from the top and is centred across the frame less 3
     * pixels: a frame width of 1080 and a scaled icon width of 120 give (1080 - 120 - 3) / 2 = 478
     * after integer division.
     */
    public ImageView createIconView(int resourceId, int width, int height) {
        ImageView icon = new ImageView(this.context);
        icon.setImageResource(resourceId);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(width),
                BaseMethod.getScaleSize(height));
        icon.setLayoutParams(iconParams);
        iconParams.topMargin = BaseMethod.getScaleSize(9);
        iconParams.leftMargin = (this.width - icon.getLayoutParams().width - 3) / 2;

        return icon;
    }

    /**
     * Resizes already-built views to the current width and height. The null checks let it run
     * before buildLayout or addHeader has created them, and skip header controls that were never
     * added. frame, headerBar and bodyLayout get new params, while contentScroll, headerExtra and
     * closeButton have their existing params edited.
     */
    protected void relayout() {

        if (frame != null) {
            RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                    width, height);
            frameParams.leftMargin = (baseWidth - width) / 2;
            frameParams.topMargin = (baseHeight - height) / 2;
            frame.setLayoutParams(frameParams);
        }

        if (headerBar != null) {
            RelativeLayout.LayoutParams headerBarParams = new RelativeLayout.LayoutParams(
                    width, BaseMethod.getScaleSize(titleBarHeight - 1));
            headerBar.setLayoutParams(headerBarParams);
        }

        if (bodyLayout != null) {
            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, height
                            - BaseMethod.getScaleSize(titleBarHeight));
            bodyLayoutParams.topMargin = BaseMethod
                    .getScaleSize(titleBarHeight);
            bodyLayout.setLayoutParams(bodyLayoutParams);
        }

        if (contentScroll != null) {
            // Edits the attached params in place without calling setLayoutParams.
            contentScroll.getLayoutParams().width = width
                    - BaseMethod.getScaleSize(2);
            contentScroll.getLayoutParams().height = height
                    - BaseMethod.getScaleSize(titleBarHeight + 2);
        }

        if (headerExtra != null) {
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) headerExtra
                    .getLayoutParams();
            iconParams.leftMargin = (width
                    - headerExtra.getLayoutParams().width - 3) / 2;
            headerExtra.setLayoutParams(iconParams);
        }
        if (closeButton != null) {
            RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton
                    .getLayoutParams();
            // Keeps the close button right-aligned three scaled units from the frame edge, using
            // the same formula as addHeader.
            closeButtonParams.leftMargin = width
                    - closeButton.getLayoutParams().width
                    - BaseMethod.getScaleSize(3);
            closeButton.setLayoutParams(closeButtonParams);
        }
    }

    /**
     * Requires headerBar from buildLayout. Back runs goBack and close runs closeGame, and a
     * non-null icon is kept as headerExtra so relayout can recentre it. E.g. with a 1080-wide
     * frame, a scaled button width of 120 and a scaled gap of 9, the close button's left margin is
     * 1080 - 120 - 9 = 951.
     */
    public void addHeader(boolean backBtnFlag, ImageView icon, boolean closeFlag) {

        RelativeLayout header = new RelativeLayout(this.context);
        header.setLayoutParams(BaseMethod.initLinearLayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0,
                0));
        header.setBackgroundColor(Color.WHITE);

        if (backBtnFlag) {
            backButton = new ImageView(this.context);
            backButton.setImageResource(BaseMethod.getDrawable("back_btn"));
            backButton.setLayoutParams(new RelativeLayout.LayoutParams(
                    BaseMethod.getScaleSize(40), BaseMethod
                    .getScaleSize(41)));
            backButton.setPadding(BaseMethod.getScaleSize(3),
                    BaseMethod.getScaleSize(3),
                    BaseMethod.getScaleSize(3),
                    BaseMethod.getScaleSize(3));
            backButton.setClickable(true);
            backButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    goBack();

                }
            });

            header.addView(backButton);
        }

        if (icon != null) {
            headerExtra = icon;
            header.addView(icon);
        }

        if (closeFlag) {
            closeButton = new ImageView(this.context);
            closeButton.setImageResource(BaseMethod.getDrawable("close_btn"));
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                    BaseMethod.getScaleSize(40), BaseMethod
                    .getScaleSize(41));
            closeButton.setLayoutParams(closeParams);
            closeParams.leftMargin = width
                    - closeButton.getLayoutParams().width
                    - BaseMethod.getScaleSize(3);
            closeButton.setPadding(BaseMethod.getScaleSize(3),
                    BaseMethod.getScaleSize(3),
                    BaseMethod.getScaleSize(3),
                    BaseMethod.getScaleSize(3));
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    closeGame();

                }
            });

            header.addView(closeButton);
        }

        headerBar.addView(header);

    }

    /**
     * Creates the dialog on first use and reuses it afterwards; the context must be an Activity,
     * because its window's system UI flags are copied onto the dialog.
     */
    public void showLoading(String text) {

        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        loadingDialog.setMessage(text);
        loadingDialog.setCancelable(false);
        // keep the dialog unfocusable while showing so the system UI visibility is not reset
        loadingDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        loadingDialog.show();

        loadingDialog
                .getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        ((Activity) this.context).getWindow().getDecorView()
                                .getSystemUiVisibility());
        // Cleared after the flags are copied, so the shown dialog can take focus again.
        loadingDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void hideLoading() {
        if(loadingDialog != null){
            // The dialog is dismissed 100 ms later; a showLoading that follows reuses the same
            // instance.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                }
            }, 100);
        }
    }

    /**
     * Does nothing for a null target, as when the stack is empty. The margin is set to 0 before
     * the in-from-left animation so the page is on screen while it plays, and set again when the
     * animation ends.
     */
    protected void slideInView(ViewGroup targetView) {
        if (targetView != null) {
            PagePanel target = ((PagePanel) targetView);
            target.isActive = false;

            RelativeLayout.LayoutParams modifyLayout = (RelativeLayout.LayoutParams) target
                    .getLayoutParams();
            modifyLayout.leftMargin = 0;
            target.setLayoutParams(modifyLayout);
            Animation inAni = AnimationUtils.loadAnimation(this.context,
                    BaseMethod.getAnim("in_from_left"));

            BaseMethod.applyAnimation(target, inAni, new AnimationCallback() {
                @Override
                public void onAnimationEnd() {
                    RelativeLayout.LayoutParams modifyLayout = (RelativeLayout.LayoutParams) target
                            .getLayoutParams();
                    modifyLayout.leftMargin = 0;
                    target.setLayoutParams(modifyLayout);
                }
            });

        }
    }

    /**
     * Hides the keyboard first, then hands closing over to GameProxy.close.
     */
    public void closeGame() {
        hideKeyboard();
        GameProxy.close();
    }

    /**
     * True for rotation 90 or 270; on a device reported as default-landscape the result is
     * inverted, so rotation 0 counts as landscape there.
     */
    public boolean isLandscape() {
        boolean checkLandscape = (BaseMethod.getRotation() == Surface.ROTATION_90 || BaseMethod.getRotation() == Surface.ROTATION_270)
                ? true
                : false;

        if (defaultLandscape) {
            checkLandscape = checkLandscape ? false : true;
        }

        return checkLandscape;
    }

    /**
     * Mirrors isLandscape with rotation 0 or 180 and the same inversion, so for each of the four
     * Surface rotations exactly one of the two methods returns true.
     */
    public boolean isPortrait() {
        boolean checkPortrait = (BaseMethod.getRotation() == Surface.ROTATION_0 || BaseMethod.getRotation() == Surface.ROTATION_180)
                ? true
                : false;

        if (defaultLandscape) {
            checkPortrait = checkPortrait ? false : true;
        }

        return checkPortrait;
    }

    /**
     * Expects this page to be the stack top. It removes this page from its parent and from the
     * stack, unregisters this page's own receivers and slides in the page now on top; the out
     * animation's callback later moves the removed page's margin off screen.
     */
    public void goBack() {
        this.hideKeyboard();
        final PagePanel currentControl = this;
        Animation outAni = AnimationUtils.loadAnimation(this.context,
                BaseMethod.getAnim("out_to_right"));
        BaseMethod.applyAnimation(this, outAni, new AnimationCallback() {
            @Override
            public void onAnimationEnd() {
                RelativeLayout.LayoutParams modifyLayout = (RelativeLayout.LayoutParams) currentControl
                        .getLayoutParams();
                modifyLayout.leftMargin = BaseMethod.returnOrientationWidth();
            }
        });

        ViewGroup parent = BaseMethod.getParentView(currentControl);
        parent.removeView(currentControl);
        BaseMethod.removeTopFromStack();

        ViewGroup targetView = (ViewGroup) BaseMethod.peek();
        unregisterReceivers();
        slideInView(targetView);

    }

    /**
     * Unregisters each receiver in the list from the local broadcast manager; the list itself is
     * kept as is.
     */
    public void unregisterReceivers() {
        if (receivers != null) {
            for (int i = 0; i < receivers.size(); i++) {
                BaseMethod.getLocalBroadcastManager().unregisterReceiver(
                        receivers.get(i));
            }
        }
    }

    /**
     * Pops until only the bottom page, index 0, remains, removing each popped page from this
     * page's parent, then slides that bottom page in.
     */
    public void popToRoot() {
        Animation outAni = AnimationUtils.loadAnimation(this.context,
                BaseMethod.getAnim("out_to_right"));
        final PagePanel target = this;
        BaseMethod.applyAnimation(this, outAni, new AnimationCallback() {
            @Override
            public void onAnimationEnd() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target
                        .getLayoutParams();
                layoutParams.leftMargin = BaseMethod.returnOrientationWidth();
            }
        });
        ViewGroup parent = BaseMethod.getParentView(target);
        parent.removeView(target);
        BaseMethod.removeTopFromStack();

        while (BaseMethod.getStackSize() > 1) {
            View current = BaseMethod.peek();

            parent.removeView(current);
            BaseMethod.removeTopFromStack();

        }

        ViewGroup targetView = (ViewGroup) BaseMethod.peek();
        slideInView(targetView);
    }

    /**
     * Leaves the bottom two pages, with index 1 on top.
     */
    public void popToDepthTwo() {
        popStackTo(2);
    }

    /**
     * Leaves the bottom three pages, with index 2 on top.
     */
    public void popToDepthThree() {
        popStackTo(3);
    }

    /**
     * Also hands the context to BaseMethod.setContext. It follows the same size rules as
     * updateOrientation, except that any rotation that is not landscape counts as portrait here;
     * it neither moves stacked pages nor calls relayout.
     */
    public void updateScreenSize() {
        defaultLandscape = BaseMethod.isDefaultLandscape();

        BaseMethod.setContext(context);

        if (!isLandscape()) {
            height = BaseMethod.getScreenSize().y;
            width = BaseMethod.getScreenSize().x;

            if (height < width) {
                height = BaseMethod.getScreenSize().x;
                width = BaseMethod.getScreenSize().y;
            }
            baseHeight = height;
            baseWidth = width;

            if (BaseMethod.isTabletDevice(context)) {
                height = (int) (refLongSide / 2 * BaseMethod.getScale());
                width = (int) (refShortSide / 2 * BaseMethod.getScale());
            }
        } else {
            height = BaseMethod.getScreenSize().x;
            width = BaseMethod.getScreenSize().y;
            if (height > width) {
                height = BaseMethod.getScreenSize().y;
                width = BaseMethod.getScreenSize().x;
            }

            baseHeight = height;
            baseWidth = width;

            if (BaseMethod.isTabletDevice(context)) {
                height = (int) (refShortSide / 2 * BaseMethod.getScale());
                width = (int) (refLongSide / 2 * BaseMethod.getScale());
            }
        }
    }
}
