/*
 * Builds and runs a floating in-app message from a JSON object. `bindMessage` must run first: it
 * stores the message, loads a circular icon and, depending on "type", adds either a speech-bubble
 * callout beside the icon (type 1) or a full-screen dimmed card overlay (type 3). The icon can be
 * tapped to toggle the callout or card, or dragged; dropping it near the bottom close button hides
 * the whole container, otherwise it slides back to the left edge. `CardLayout` fills the shared
 * `creative`, `card` and `random` fields before it builds the hero, body and actions sections, and
 * those sections read them. Clicks open deep links through ACTION_VIEW intents and pass events
 * with the notification id to the tracker.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout whose children, bottom to top, are the optional card overlay, `contentLayout`
 * (callout and icon) and the close target. It also listens for clicks on the callout label and on
 * the card.
 */
@TargetApi(15)
public class InAppContainer extends FrameLayout implements View.OnClickListener {

    /**
     * Set by `bindMessage` and read by almost every method and inner class here, so no view is
     * built or toggled before that call.
     */
    protected JSONObject message;

    public Context context;

    /**
     * Holds the callout (if any) and the icon, in that order, so the icon draws over the bubble.
     * It is the view that drag gestures move.
     */
    protected FrameLayout contentLayout;
    /**
     * Only one of `calloutView` and `toggleLayout` is created, chosen by the message type; the
     * other stays null, and `onClick` checks for that before comparing views.
     */
    protected CalloutView calloutView;
    protected ToggleLayout toggleLayout;

    /**
     * Both are assigned in the `CardLayout` constructor before any section is built. `HeroLayout`,
     * `BodyLayout` and `ActionsLayout` read them in their constructors, so they exist only for
     * type-3 messages.
     */
    private JSONObject creative;
    private JSONObject card;

    private IconView iconView;
    private QG tracker;
    private CloseButton closeButton;
    /**
     * Created in the `CardLayout` constructor. `applyBackground`, `styleText` and the section
     * constructors draw view ids from it, so these run only after a card has started building.
     */
    private Random random;

    /**
     * Read from the message's required "notificationId" field. It goes into every logged event and
     * into the last-click record.
     */
    private int notificationId;
    private int iconSize;  // size in dp
    /**
     * Width and height of the close target in dp, converted with `Utility.dpToPx` when the button
     * is built.
     */
    private int closeSize;
    /**
     * Gap next to the icon. The callout converts it from dp, and `HeroLayout.onMeasure` uses it to
     * pad the title height.
     */
    private int spacing;
    /**
     * Initial vertical offset of `contentLayout` in pixels, taken from the message's "margin"
     * field (0 when absent).
     */
    private int marginTop;
    /**
     * Null until the icon receives its first touch event, then fixed as that touch's raw Y minus
     * `marginTop`. Later drags subtract it so the content keeps the same offset from the finger.
     */
    private Float touchOffsetY;
    private DisplayMetrics metrics;
    /**
     * 1 for a callout or 3 for a card once `bindMessage` succeeds; `toggleChild` dispatches on it.
     * Any other value makes `bindMessage` throw.
     */
    private int messageType;


    /**
     * Only sets defaults and reads the display metrics. No views exist until `bindMessage` builds
     * them.
     */
    public InAppContainer(Context context) {
        super(context);
        this.context = context;
        this.tracker = QG.getInstance(context);
        this.spacing = 5;
        this.iconSize = 48;
        this.closeSize = 56;
        this.metrics = context.getResources().getDisplayMetrics();
    }


    /**
     * Sends a payload of notification id and numeric action id to the tracker. The tag is added
     * only when it is non-null and non-empty. A JSONException while building the payload is
     * logged, and then nothing is sent.
     */
    private void logEventWithAction(String eventName, int action, String qgTag) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(QgConstants.notificationIdKey, this.notificationId);
            payload.put("actionId", action);
            if(qgTag != null && !qgTag.isEmpty()) {
                payload.put("qgTag", qgTag);
            }
            tracker.logEvent(eventName, payload);
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }

    }

    /**
     * Does nothing for a null or empty link. Otherwise it opens the link with ACTION_VIEW and
     * copies the optional bundle into the intent's extras.
     */
    private void openDeepLink(String link, Bundle payload){

        if(link != null && ! link.equals("")){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            if(payload != null) {
                intent.putExtras(payload);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The context here need not be an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Failures such as no app handling the URI are logged rather than thrown, so a bad
            // link does not break the click handler.
            try{
                InAppContainer.this.context.startActivity(intent);
            }catch (Exception exception){
                Utility.logFormatted(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag, "Exception `%s`", exception);
            }
        }
    }

    /**
     * `getString` throws if "text" is missing, and the JSONException propagates out of
     * `bindMessage`. The label's clicks come back to this container's `onClick`.
     */
    private void addCallout() throws JSONException {
        this.calloutView = new CalloutView(this.context);
        this.calloutView.label.setOnClickListener(this);
        String text = this.message.getString("text");
        this.calloutView.label.setText(text);
        // Toggling before the view is attached shows the callout at once and logs an "open" toggle
        // event.
        if (this.message.optBoolean("expanded"))
            this.calloutView.toggle();
        this.contentLayout.addView(this.calloutView);
    }

    /**
     * Requires `message` to be set, because the `CardLayout` built inside reads "fbCreative" from
     * it. The overlay is added to the container itself, not to `contentLayout`, so it fills the
     * whole container and does not move when the icon is dragged.
     */
    private void addToggle() {
            this.toggleLayout = new ToggleLayout(getContext());
            this.toggleLayout.card.setOnClickListener(this);
            addView(this.toggleLayout);

            if (this.message.optBoolean("expanded"))
                this.toggleLayout.toggle();
    }

    /**
     * Stores the notification id as the last click, then logs a click event only when a deep link
     * is present. It then hands the optional payload, converted to a Bundle, to `openDeepLink`,
     * which ignores an empty link.
     */
    private void handleDeepLinkClick() throws JSONException {
        String deepLink = this.message.optString("deepLink", "");
        String qgTag = this.message.optString("qgTag", "");
        Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "deepLink: `%s`", deepLink);

        this.tracker.setNotificationAndTime(QgConstants.lastClickNotificationKey, notificationId);
        if(!deepLink.isEmpty())
            this.logEventWithStateAndTag("qg_inapp_clicked",null, qgTag);

        Bundle qgPayload = null;
        // `isNull` is true for both a missing key and an explicit JSON null. `getJSONObject` still
        // throws if the value is present but not an object.
        if (! this.message.isNull(QgConstants.qgPayloadKey))
            qgPayload = Utility.jsonToBundle(this.message.getJSONObject(QgConstants.qgPayloadKey));
        openDeepLink(deepLink, qgPayload);
    }

    /**
     * Routes icon taps, card clicks and section clicks to whichever child view the message type
     * created.
     */
    private void toggleChild() {
        if (this.messageType == 1) {
            this.calloutView.toggle();
        }else if (this.messageType == 3) {
            this.toggleLayout.toggle();
        }
    }

    /**
     * Makes the whole container GONE; its children stay attached and keep their state.
     */
    private void hide() {
        this.setVisibility(View.GONE);
    }

    /**
     * Builds a 125 ms horizontal slide between two pixel offsets, with no vertical motion. Callers
     * use `-metrics.widthPixels` to start or end fully off the left edge.
     */
    Animation slideAnimation(int from, int to) {
        Animation anim = new TranslateAnimation(from, to, 0, 0);
        anim.setDuration(125L);
        anim.setRepeatMode(Animation.ABSOLUTE);
        return anim;
    }

    //Called on directly by the IconView
    public void toggleInApp() {
        this.toggleChild();
    }

    /**
     * Called on every drag move. It sets the content's absolute position inside the container and
     * reveals the close target so the user can see where to drop.
     */
    public void moveTo(float x, float y) {
        this.contentLayout.setY(y);
        this.contentLayout.setX(x);
        closeButton.setVisibility(VISIBLE);
    }

    /**
     * For "_type" Image, it loads the bitmap from "url" into a centre-cropped image filling
     * `frameLayout`. Any exception falls back to a solid layer from "rgbaHex", or white when that
     * key is absent. Other types, including the default "Color", go straight to the solid layer.
     * `Color.parseColor` throws IllegalArgumentException on an unparseable colour string.
     */
    public void applyBackground(Context context, FrameLayout frameLayout, JSONObject background) {
        String type = background.optString("_type", "Color");
        if ("Image".equalsIgnoreCase(type)) {
            try {
                Bitmap bitmap = ImageLoader.loadBitmap(context, background.optString("url"), QgConstants.qgInAppKey);
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setId(random.nextInt());
                frameLayout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
                Utility.log(LogLevel.DEBUG, "InAppContainer", "Exception in fetching background image setting the default background color");
                FrameLayout bgLayer = new FrameLayout(context);
                bgLayer.setBackgroundColor(Color.parseColor(background.optString("rgbaHex", "#FFFFFF")));
                bgLayer.setId(random.nextInt());
                frameLayout.addView(bgLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            FrameLayout bgLayer = new FrameLayout(context);
            bgLayer.setBackgroundColor(Color.parseColor(background.optString("rgbaHex", "#FFFFFF")));
            bgLayer.setId(random.nextInt());
            frameLayout.addView(bgLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Giving `frameLayout` an id matters: `HeroLayout` uses `imageHolder.getId()` in ALIGN_TOP
        // and ALIGN_BOTTOM rules, so this call must come before those rules are built.
        frameLayout.setId(random.nextInt());
    }

    /**
     * A zero corner mask skips all clipping. On an opaque canvas it first saves a layer with an
     * alpha channel, so the area cut away by the rounded path can be transparent instead of
     * filled.
     */
    public void clipCanvas(Canvas canvas, int flag, Path clipPath) {
        if (flag != 0) {
            if (canvas.isOpaque()) {
                canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 255, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            }
            canvas.clipPath(clipPath);
        }
    }

    /**
     * Always assigns a random id, even when `content` is null, because sibling layout rules in
     * `BodyLayout` refer to it. With content it applies text, colour (default black), size in sp
     * (default 18), one of five named fonts and left, centre or right alignment; unknown values
     * fall back to the regular font and centred text.
     */
    public void styleText(TextView textView, JSONObject content) {
        textView.setId(random.nextInt());
        if (content != null) {
            textView.setText(content.optString("text", ""));
            textView.setTextColor(Color.parseColor(content.optString("color", "#000000")));
            textView.setTextSize((float) content.optDouble("size", 18.0));
            String font = content.optString("font", "system-regular");
            if ("system-regular".equalsIgnoreCase(font)) {
                textView.setTypeface(Typeface.DEFAULT);
            } else if ("system-light".equalsIgnoreCase(font)) {
                textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            } else if ("system-bold".equalsIgnoreCase(font)) {
                textView.setTypeface(Typeface.DEFAULT_BOLD);
            } else if ("system-italic".equalsIgnoreCase(font)) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            } else if ("system-bolditalic".equalsIgnoreCase(font)) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            } else {
                textView.setTypeface(Typeface.DEFAULT);
            }
            String alignment = content.optString("align", "center");
            if ("left".equalsIgnoreCase(alignment)) {
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if ("center".equalsIgnoreCase(alignment)) {
                textView.setGravity(Gravity.CENTER);
            } else if ("right".equalsIgnoreCase(alignment)) {
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                textView.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Sends only the notification id with the event name. JSONExceptions are logged and nothing is
     * sent.
     */
    public void logEvent(String eventName) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(QgConstants.notificationIdKey, this.notificationId);
            tracker.logEvent(eventName, payload);
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }

    }

    /**
     * Like `logEvent`, but adds a "state" string; toggles pass "open" or "close".
     */
    public void logEventWithState(String eventName, String state) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(QgConstants.notificationIdKey, this.notificationId);
            payload.put("state", state);
            tracker.logEvent(eventName, payload);
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }
    }

    /**
     * Adds "qgTag" only when it is non-empty. A null state is passed to `JSONObject.put`, which
     * removes the key, so callers passing null get no "state" field.
     */
    public void logEventWithStateAndTag(String eventName, String state, String qgTag) {
        try {
            JSONObject payloadData = new JSONObject();
            payloadData.put(QgConstants.notificationIdKey, this.notificationId);
            payloadData.put("state", state);
            if(! qgTag.isEmpty())
                payloadData.put("qgTag", qgTag);
            tracker.logEvent(eventName, payloadData);
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
        }
    }

    /**
     * Order matters. The required "notificationId" and "icon" are read and the icon loaded before
     * the type check. An invalid type throws before `contentLayout` is attached. For type 3 the
     * overlay is added first, so `contentLayout` and the close target sit above it in drawing
     * order.
     */
    public void bindMessage(JSONObject message) throws Exception {
        this.message = message;
        this.notificationId = this.message.getInt("notificationId");

        this.contentLayout = new FrameLayout(this.context);
        this.iconView = new IconView(this.context);

        String icon = this.message.getString("icon");
        this.iconView.loadIcon(icon);

        this.messageType = this.message.optInt("type", -1);
        switch (this.messageType) {
            case 1:
                this.addCallout();
                break;
            case 3:
                this.addToggle();
                break;
            default:
                throw new Exception("Not a valid message type");
        }

        // The icon is added after the callout, so inside this FrameLayout it is drawn on top of
        // the bubble.
        this.contentLayout.addView(this.iconView);
        addView(this.contentLayout);
        this.closeButton = new CloseButton(context);
        addView(this.closeButton);
        this.marginTop = this.message.optInt("margin", 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.contentLayout.setLayoutParams(lp);
        // Applies the initial vertical offset as a Y position, in pixels, rather than as a layout
        // margin. Drag code later overwrites this Y position directly.
        this.contentLayout.setY(marginTop);
    }

    // corner bits: 1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left
    public void applyRoundedCorners(boolean changedFrame, int left, int top, int right, int bottom, RectF boundsRect, Path clipPath, int cornerFlags, float cornerRadius) {
        // The path is rebuilt only when the frame changed and at least one corner is flagged, so a
        // zero mask leaves the path empty. The bounds are relative to the view's own origin. Each
        // corner takes an x/y radius pair in the order top-left, top-right, bottom-right,
        // bottom-left. For example, mask 3 rounds the top two corners: `radii[0..3]` equal
        // `cornerRadius` and the rest stay 0.
        if (cornerFlags != 0 && changedFrame) {
            clipPath.reset();
            boundsRect.set(0, 0, right - left, bottom - top);
            float[] radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            if ((cornerFlags & 1) != 0) {
                radii[0] = cornerRadius;
                radii[1] = cornerRadius;
            }

            if ((cornerFlags & 2) != 0) {
                radii[2] = cornerRadius;
                radii[3] = cornerRadius;
            }

            if ((cornerFlags & 4) != 0) {
                radii[4] = cornerRadius;
                radii[5] = cornerRadius;
            }
            if ((cornerFlags & 8) != 0) {
                radii[6] = cornerRadius;
                radii[7] = cornerRadius;
            }
            clipPath.addRoundRect(boundsRect, radii, Path.Direction.CW);
        }
    }

    /**
     * Runs when a drag ends. It first clamps the content so it is never above the container's top,
     * then measures the straight-line pixel distance between the top-left corners of the content
     * and the close button.
     */
    public void settleAfterDrag() {
        if (this.contentLayout.getY() < 0) {
            this.contentLayout.setY(0);
        }
        Point contentPoint = new Point((int) this.contentLayout.getX(), (int) this.contentLayout.getY());
        Point closePoint = new Point((int) this.closeButton.getX(), (int) this.closeButton.getY());
        int distance = (int) Math.sqrt(Math.pow((contentPoint.x - closePoint.x), 2) + Math.pow((contentPoint.y - closePoint.y), 2));
        // Example: content at (30, 400) and close button at (150, 420) gives sqrt(120² + 20²) =
        // sqrt(14800), truncated to 121 px. The container is hidden and a close event logged only
        // when that distance converts to under 50 dp; otherwise the content returns.
        if (Utility.pxToDp(this.context, distance) < 50) {
            this.logEvent("qg_inapp_closed");
            this.hide();
        } else {
            // X is set to 0 at once, and the translate animation starting at the old x makes it
            // appear to slide back. Content dropped below the close button is lifted to the
            // button's y.
            this.contentLayout.setX(0);
            if (contentPoint.y > closePoint.y) {
                this.contentLayout.setY(closePoint.y);
            }
            Animation anim = slideAnimation(contentPoint.x, 0);
            this.contentLayout.startAnimation(anim);
        }
        // Hidden in both branches; `moveTo` shows it again on the next drag.
        closeButton.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        if (this.toggleLayout != null && this.toggleLayout.card == v) {
            toggleChild();
        } else if (this.calloutView != null && this.calloutView.label == v) {
            toggleChild();
            try {
                handleDeepLinkClick();
                if (message.optBoolean(QgConstants.killOnDeepLinkClickKey, false)) {
                    hide();
                }
            } catch (JSONException e) {
                Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "Exception - %s", e);

            } catch (Exception e) {
                Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "Exception - %s", e);
            }
        }
    }


    /**
     * A full-size dimmed overlay wrapping the card. It starts GONE and is shown by `toggle`.
     */
    class ToggleLayout extends RelativeLayout {
        private CardLayout card;

        private ToggleLayout(Context context) {
            super(context);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            this.setLayoutParams(lp);

            this.card = new CardLayout(context);
            this.addView(this.card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.setVisibility(GONE);
            this.setBackgroundColor(Color.BLACK);
            // Alpha 128 of 255 makes the black backdrop about half transparent. `getBackground()`
            // is non-null here because `setBackgroundColor` just created it.
            this.getBackground().setAlpha(128);
        }

        /**
         * Makes the overlay visible, then slides only the card in from a full screen width off the
         * left edge.
         */
        private void slideIn() {
            toggleLayout.setVisibility(View.VISIBLE);
            Animation anim = slideAnimation(-metrics.widthPixels, 0);
            this.card.startAnimation(anim);
        }

        /**
         * Waits for the slide to finish before hiding the overlay and bringing back
         * `contentLayout`, so the icon does not reappear over a card that is still moving.
         */
        private void slideOut() {
            Animation anim = slideAnimation(0, -metrics.widthPixels);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation anim) {
                }

                public void onAnimationRepeat(Animation anim) {
                }

                public void onAnimationEnd(Animation anim) {
                    toggleLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                }
            });
            this.card.startAnimation(anim);
        }

        /**
         * Uses the overlay's own visibility as the open or closed state; INVISIBLE matches neither
         * branch and does nothing. Opening hides `contentLayout` first, so the icon is gone while
         * the card shows. Closing may hide the whole container right away when the collapse flag
         * is set, without waiting for the slide.
         */
        protected void toggle() {
            int visible = toggleLayout.getVisibility();
            if (visible == View.VISIBLE) {
                logEventWithState("qg_inapp_toggled", "close");
                slideOut();
                if (message.optBoolean(QgConstants.killOnCollapseKey, false))
                    hide();
            } else if (visible == View.GONE) {
                logEventWithState("qg_inapp_toggled", "open");
                contentLayout.setVisibility(View.GONE);
                slideIn();
            }
        }
    }

    /**
     * A vertical stack of up to three sections (hero, body, actions), each built only when its
     * JSON object exists. The card is centred horizontally by padding computed in `onMeasure`.
     */
    class CardLayout extends LinearLayout {

        Context context;

        HeroLayout heroLayout;
        BodyLayout bodyLayout;
        ActionsLayout actionsLayout;


        public CardLayout(Context context) {
            super(context);
            this.context = context;
            // `random`, `creative` and `card` must be assigned before any section is constructed,
            // because each section constructor reads them.
            random = new Random();

            creative = message.optJSONObject("fbCreative");
            card = creative.optJSONObject("fb_push_card");
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);

            if (card.optJSONObject("hero") != null) {
                heroLayout = new HeroLayout(context);
                addView(heroLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            if (card.optJSONObject("body") != null) {
                bodyLayout = new BodyLayout(context);
                addView(bodyLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            if (card.optJSONObject("actions") != null) {
                actionsLayout = new ActionsLayout(context);
                addView(actionsLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            this.setId(random.nextInt());
        }

        /**
         * Works in dp. It caps the available area at 400 by 700, then scales it by the named size.
         * Example: 360 by 640 dp with "medium" gives min(400, 360) × 0.83 = 298.8 wide and
         * min(700, 640) × 0.9 = 576 high. "large" or any unknown name keeps the capped size.
         */
        private float[] fitSize(float[] maxSize, String givenSize) {
            float[] maxTemplateSize = new float[]{400.0f, 700.0f};
            float widthSize = Math.min(maxTemplateSize[0], maxSize[0]);
            float heightSize = Math.min(maxTemplateSize[1], maxSize[1]);
            if ("small".equalsIgnoreCase(givenSize)) {
                widthSize = (float) (widthSize * 0.75);
                heightSize = (float) (heightSize * 0.7);
            } else if ("medium".equalsIgnoreCase(givenSize)) {
                widthSize = (float) (widthSize * 0.83);
                heightSize = (float) (heightSize * 0.9);
            } else if ("large".equalsIgnoreCase(givenSize)) {
                //Do nothing as it is already large
            }
            return new float[]{widthSize, heightSize};
        }

        @Override
        protected void onMeasure(int originalWidth, int originalHeight) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int availableWidth = MeasureSpec.getSize(originalWidth);
            int availableHeight = MeasureSpec.getSize(originalHeight);
            float matchParentSize[] = new float[]{availableWidth / metrics.density, availableHeight / metrics.density};
            float maxSize[] = fitSize(matchParentSize, card.optString("size", "medium"));
            maxSize[0] *= metrics.density;
            maxSize[1] *= metrics.density;
            int sideSize = Math.round((availableWidth - maxSize[0]) / 2);
            setPadding(sideSize, 0, sideSize, 0); // left top right bottom
            // The hero takes a share of the height left after body and actions. With no
            // "hero.height" (read as -1), a wrap-content pass finds its natural height, which caps
            // the result. Example: fitted height 1728 px, body 300 and actions 132 leave 1296; a
            // fraction of 0.5 gives 648 px.
            if (heroLayout != null) {
                int heroHeightWantedSize = Integer.MAX_VALUE;
                float heroHeightFraction = 1.0f;
                if (card.optJSONObject("hero").optDouble("height", -1.0) == -1.0) {
                    heroLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    super.onMeasure(originalWidth, originalHeight);
                    heroHeightWantedSize = heroLayout.getMeasuredHeight();
                } else {
                    heroHeightFraction = (float) card.optJSONObject("hero").optDouble("height", 1.0);
                }
                // The pass with the hero at zero height measures only the other sections, so
                // `leftover` does not count the hero's previous size. The final `super.onMeasure`
                // then applies the chosen hero height.
                heroLayout.getLayoutParams().height = 0;
                super.onMeasure(originalWidth, originalHeight);
                int bodyheight = bodyLayout != null ? bodyLayout.getMeasuredHeight() : 0;
                int actionheight = actionsLayout != null ? actionsLayout.getMeasuredHeight() : 0;
                float leftover = Math.round(maxSize[1]) - bodyheight - actionheight;
                // `Math.abs` makes a negative fraction act like its positive value. An explicit
                // height of -1.0 is treated the same as a missing height.
                int heroSize = Math.round(Math.abs(heroHeightFraction) * leftover);
                heroSize = Math.min(heroSize, heroHeightWantedSize);
                heroLayout.getLayoutParams().height = heroSize;
            }
            super.onMeasure(originalWidth, originalHeight);
        }

    }

    /**
     * The draggable icon. `downX`/`downY` hold the raw screen position of the last touch-down, and
     * `dragging` becomes true once a move passes the touch slop and stays true until the gesture
     * ends.
     */
    class IconView extends ImageView {
        private float downX = -1, downY = -1;
        private boolean dragging;
        private VelocityTracker vTracker;
        /**
         * The platform's scaled distance a finger may move before a gesture counts as a drag
         * rather than a tap.
         */
        private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        public IconView(Context context) {
            super(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Utility.dpToPx(context, iconSize), Utility.dpToPx(context, iconSize));
            layoutParams.setMargins(spacing, 0, spacing, 0);
            this.setLayoutParams(layoutParams);  // setting up icon size
        }

        /**
         * Crops the centre square, then paints it through a circle so the corners become
         * transparent. Example: 200 by 120 gives a 120 square taken from x = 40, y = 0. The input
         * bitmap is recycled when a separate crop was made, and the crop is recycled after
         * drawing.
         */
        private Bitmap circleCrop(Bitmap bitmap) {
            int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap crop = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - dimension) / 2, (bitmap.getHeight() - dimension) / 2, dimension, dimension);
            if (crop != bitmap)
                bitmap.recycle();
            Bitmap result = Bitmap.createBitmap(dimension, dimension, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(crop, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float radius = dimension / 2f;
            canvas.drawCircle(radius, radius, radius, paint);
            crop.recycle();
            return result;
        }

        /**
         * The image is set on the view before the size check, so an empty result still throws. The
         * exception reaches `bindMessage` and stops the message from being shown.
         */
        private void loadIcon(String url) throws Exception {
            Bitmap bitmap = ImageLoader.loadBitmap(context, url, QgConstants.qgInAppKey);
            Bitmap processed = circleCrop(bitmap);
            this.setImageBitmap(processed);
            if (processed.getWidth() == 0 || processed.getHeight() == 0) throw new Exception("not a valid bitmap");

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            try{
                super.onTouchEvent(event);

                if(touchOffsetY == null)
                    touchOffsetY = event.getRawY() - marginTop;
                final int action = event.getAction();
                float newX = event.getRawX();
                float newY = event.getRawY();
                float dx = newX - downX;
                float dy = newY - downY;
                // The shift is applied after the raw values and deltas are read, so it changes
                // only the coordinates seen by the velocity tracker.
                event.offsetLocation(getTranslationX(), getTranslationY());
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (vTracker == null) {
                            vTracker = VelocityTracker.obtain();
                        } else {
                            vTracker.clear();
                        }
                        downX = newX;
                        downY = newY;
                        vTracker.addMovement(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.hypot(dx, dy) > this.touchSlop) {
                            dragging = true;
                        }

                        if (dragging) {
                            InAppContainer.this.moveTo(dx, (newY - touchOffsetY));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Release or cancel ends the gesture: a drag settles through
                    // `settleAfterDrag`, while a touch that never passed the slop counts as a tap
                    // and toggles the callout or card.
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            dragging = false;
                            InAppContainer.this.settleAfterDrag();
                        } else {
                            InAppContainer.this.toggleInApp();
                        }
                        vTracker.recycle();
                        vTracker = null;
                        break;
                }
                return true;
            } catch (Exception e) {
                Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "Exception in onTouchEvent : %s", e);
                return false;
            }
        }
    }


    /**
     * The speech bubble to the right of the icon. Its left margin is the icon size plus the gap,
     * converted from dp, so it starts just past the icon. It stays GONE until toggled.
     */
    class CalloutView extends FrameLayout {

        private Context context;
        private TextView label;

        public CalloutView(Context context) {
            super(context);
            this.context = context;
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int leadSpacing = iconSize + spacing;
            lp.setMargins(Utility.dpToPx(getContext(), leadSpacing), 0, Utility.dpToPx(getContext(), spacing), 0);
            this.setLayoutParams(lp);
            this.createLabel();
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setTextColor(Color.parseColor("#D8000000")); // 85% opacity #000000
            this.addView(label);
            this.setVisibility(View.GONE);
        }

        private void createLabel() {
            label = new TextView(context);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // The drawable is looked up by name in the host app's package at runtime. If it is
            // missing, the lookup yields 0 and `getDrawable` throws, which propagates out of
            // `bindMessage`.
            Drawable callout = context.getResources().getDrawable(context.getResources().getIdentifier("qg_inapp_callout_big", "drawable", context.getPackageName()));
            // `setBackground` exists from API 16; older versions use the deprecated setter.
            if (Build.VERSION.SDK_INT >= 16)
                label.setBackground(callout);
            else if (Build.VERSION.SDK_INT < 16)
                label.setBackgroundDrawable(callout);
            label.setVisibility(View.VISIBLE);
        }

        /**
         * Makes the bubble visible and slides it in from a full screen width off the left edge.
         */
        private void slideIn() {
            calloutView.setVisibility(View.VISIBLE);
            Animation anim = slideAnimation(-metrics.widthPixels, 0);
            this.startAnimation(anim);
        }

        /**
         * The bubble becomes GONE only when the slide finishes, so it stays visible while moving
         * out.
         */
        private void slideOut() {
            Animation anim = slideAnimation(0, -metrics.widthPixels);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation anim) {
                }

                public void onAnimationRepeat(Animation anim) {
                }

                public void onAnimationEnd(Animation anim) {
                    calloutView.setVisibility(View.GONE);
                }
            });
            this.startAnimation(anim);
        }

        /**
         * Visibility is the open or closed state, and each change logs a toggle event. Closing may
         * also hide the whole container at once when the collapse flag is set.
         */
        protected void toggle() {
            int visible = this.getVisibility();
            if (visible == View.VISIBLE) {
                slideOut();
                logEventWithState("qg_inapp_toggled", "close");
                if (message.optBoolean(QgConstants.killOnCollapseKey, false))
                    hide();
            } else if (visible == View.GONE) {
                logEventWithState("qg_inapp_toggled", "open");
                slideIn();
            }
        }
    }


    /**
     * Bottom-centred drop target, `closeSize` dp square with a 100 px bottom margin. It starts
     * hidden; `moveTo` shows it during drags and `settleAfterDrag` hides it again.
     */
    class CloseButton extends ImageView {

        private CloseButton(final Context context) {
            super(context);
            LayoutParams lp = new LayoutParams(Utility.dpToPx(context, closeSize), Utility.dpToPx(context, closeSize));
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            lp.bottomMargin = 100;
            Drawable closeButton = context.getResources().getDrawable(context.getResources().getIdentifier("qg_close_button", "drawable", context.getPackageName()));
            this.setVisibility(GONE);
            this.setImageDrawable(closeButton);
            this.setLayoutParams(lp);
        }
    }

    /**
     * The card's top section: a background filling the view, with a styled title on top. `flags`
     * is the rounded-corner mask passed to `applyRoundedCorners`, and `clipPath` is rebuilt on
     * layout and applied in `draw`.
     */
    class HeroLayout extends RelativeLayout implements View.OnClickListener {
        int flags = 0;
        Path clipPath;
        RectF bounds;
        float cornerRadius = 0.0f;
        FrameLayout imageHolder;
        TextView titleView;

        public HeroLayout(Context context) {
            super(context);

            // "contentInset" is in dp (default 10) and becomes the title's pixel margin on every
            // side. This local value shadows the outer `spacing` field only inside the
            // constructor.
            int spacing = (int) Math.round(card.optDouble("contentInset", 10) * metrics.density);
            JSONObject hero = card.optJSONObject("hero");
            String contentalign = hero.optString("contentAlign", "center");

            imageHolder = new FrameLayout(context);

            applyBackground(context, imageHolder, hero.optJSONObject("background"));

            titleView = new TextView(context);
            styleText(titleView, hero.optJSONObject("content"));

            flags = 0;

            // A hero with no body and no actions is the whole card, so all four corners round
            // (0xf). Otherwise only the top two do (3).
            if (!card.has("body") && !card.has("actions"))
                flags |= 0xf;
            else
                flags |= 3;

            bounds = new RectF();
            clipPath = new Path();
            cornerRadius = (float) card.optDouble("cornerRadius", 16.0);
            // "cornerRadius" is in dp (default 16); multiplying by density gives the pixel radius
            // the clip path needs.
            cornerRadius *= context.getResources().getDisplayMetrics().density;

            this.addView(imageHolder, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textLP.setMargins(spacing, spacing, spacing, spacing);

            // The alignment rules refer to `imageHolder`'s id, which `applyBackground` assigned
            // above. "center", and any unknown value, centres the title vertically instead.
            if ("top".equalsIgnoreCase(contentalign)) {
                textLP.addRule(RelativeLayout.ALIGN_TOP, imageHolder.getId());
            } else if ("center".equalsIgnoreCase(contentalign)) {
                textLP.addRule(RelativeLayout.CENTER_VERTICAL);
            } else if ("bottom".equalsIgnoreCase(contentalign)) {
                textLP.addRule(RelativeLayout.ALIGN_BOTTOM, imageHolder.getId());
            } else {
                textLP.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            this.addView(titleView, textLP);

            this.setId(random.nextInt());
            // Without this, a ViewGroup with no background can skip `draw` and the clip in the
            // override would never run.
            this.setWillNotDraw(false);
            this.setOnClickListener(this);
        }

        @Override
        public void draw(Canvas canvas) {
            // The clip is set before `super.draw`, so the background and title are both cut to the
            // rounded shape.
            clipCanvas(canvas, flags, clipPath);
            super.draw(canvas);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (imageHolder != null && titleView != null) {
                LayoutParams lp = (LayoutParams) imageHolder.getLayoutParams();
                if (lp == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                lp.height = LayoutParams.MATCH_PARENT;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int assetHeight = imageHolder.getMeasuredHeight();
                int contentHeight = titleView.getMeasuredHeight() + spacing * 2; // spacing value set by default 5
                Utility.log(LogLevel.DEBUG, "InAppContainer", "assetHeight : " + assetHeight);
                Utility.log(LogLevel.DEBUG, "InAppContainer", "contentHeignt : " + contentHeight);
                int heroHeight = Math.max(assetHeight, contentHeight);
                lp.height = heroHeight;
                Utility.log(LogLevel.DEBUG, "InAppContainer", "params height : " + lp.height);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Clicking the hero only toggles the card and optionally hides the container; it opens no
         * link.
         */
        @Override
        public void onClick(View v) {
            toggleChild();
            if (message.optBoolean(QgConstants.killOnDeepLinkClickKey, false)) {
                hide();
            }
        }

        /**
         * Runs after the children are placed, so the clip path matches the frame just assigned.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            applyRoundedCorners(changed, l, t, r, b, bounds, clipPath, flags, cornerRadius);
        }
    }

    /**
     * The middle section: a background layer sized to the body text. `corners` rounds the top edge
     * when there is no hero and the bottom edge when there are no actions. Example: hero and body
     * without actions gives 0xc, the two bottom corners.
     */
    class BodyLayout extends RelativeLayout implements View.OnClickListener {
        int corners = 0;
        Path clipPath;
        RectF bounds;
        float cornerRadius = 0.0f;
        JSONObject body;
        JSONObject bg;
        JSONObject content;

        public BodyLayout(Context context) {
            super(context);

            int spacing = (int) Math.round(card.optDouble("contentInset", 10) * metrics.density);
            body = card.optJSONObject("body");
            bg = body.optJSONObject("background");
            content = body.optJSONObject("content");

            corners = 0;
            if (!card.has("hero"))
                corners |= 3;

            if (!card.has("actions"))
                corners |= 0xc;

            bounds = new RectF();
            clipPath = new Path();
            cornerRadius = (float) card.optDouble("cornerRadius", 16.0);
            cornerRadius *= context.getResources().getDisplayMetrics().density;

            FrameLayout bgLayer = new FrameLayout(context);
            applyBackground(context, bgLayer, bg);

            TextView bodyText = new TextView(context);
            styleText(bodyText, content);

            // The inset is applied as padding inside the text view, so the background layer,
            // aligned to the text's edges, covers the inset too.
            bodyText.setPadding(spacing, spacing, spacing, spacing);

            // The background takes its top and bottom from the text view's id, which `styleText`
            // assigned. The layer therefore grows with the text instead of setting the height
            // itself.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_TOP, bodyText.getId());
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, bodyText.getId());
            this.addView(bgLayer, lp);
            this.addView(bodyText, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            this.setId(random.nextInt());
            this.setWillNotDraw(false);
            this.setOnClickListener(this);

        }

        @Override
        public void draw(Canvas canvas) {
            // The background and text are clipped to `corners` before drawing.
            clipCanvas(canvas, corners, clipPath);
            super.draw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            applyRoundedCorners(changed, l, t, r, b, bounds, clipPath, corners, cornerRadius);
        }

        @Override
        public void onClick(View v) {
            // Body clicks behave like hero clicks: toggle, then optionally hide.
            toggleChild();
            if (message.optBoolean(QgConstants.killOnDeepLinkClickKey, false)) {
                hide();
            }
        }
    }

    /**
     * The bottom section: a row or column of buttons over a background layer. Bottom corners round
     * when another section sits above it, and all four when it is the only section.
     */
    class ActionsLayout extends RelativeLayout implements View.OnClickListener {
        Path clipPath;
        RectF bounds;
        int flags = 0;
        float cornerRadius = 0.0f;
        JSONObject actionsObj;
        LinearLayout buttonRow;
        ActionButton[] buttons;
        JSONArray actions;
        JSONObject fbPayload;

        public ActionsLayout(Context context) {
            super(context);

            flags = 0;

            if (card.has("hero") || card.has("body"))
                flags |= 0xc;
            else
                flags |= 0xf;

            bounds = new RectF();
            clipPath = new Path();
            cornerRadius = (float) card.optDouble("cornerRadius", 16.0);
            cornerRadius *= context.getResources().getDisplayMetrics().density;

            actionsObj = card.optJSONObject("actions");
            // All four values are in dp and converted to pixels. "contentInset" serves as both the
            // gap between buttons and the row's padding, and "height" (default 44) is each
            // button's height.
            int spacing = (int) Math.round(actionsObj.optDouble("contentInset", 0) * metrics.density);
            int topSpacing = (int) Math.round(actionsObj.optDouble("topInset", 0) * metrics.density);
            int height = (int) Math.round(actionsObj.optDouble("height", 44) * metrics.density);
            int buttonRadius = (int) Math.round(actionsObj.optDouble("cornerRadius", 0) * metrics.density);

            int marginTop = 0;
            int marginStart = 0;
            int width = 0;
            buttonRow = new LinearLayout(context);

            String layoutStyle = actionsObj.optString("layoutStyle", "horizontal");
            // Vertical buttons fill the width and stack with a top gap. Horizontal ones, the
            // default for unknown styles too, take width 0 with weight 1, so they share the row
            // equally with a leading gap. Example: an inset of 8 dp at density 2 puts 16 px
            // between two side-by-side buttons.
            if ("vertical".equalsIgnoreCase(layoutStyle)) {
                buttonRow.setOrientation(LinearLayout.VERTICAL);
                marginStart = 0;
                marginTop = spacing;
                width = LayoutParams.MATCH_PARENT;
            } else if ("horizontal".equalsIgnoreCase(layoutStyle)) {
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                marginStart = spacing;
                marginTop = 0;
                width = 0;
            } else {
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                marginStart = spacing;
                marginTop = 0;
                width = 0;
            }

            actions = actionsObj.optJSONArray("actions");
            fbPayload = creative.optJSONObject("fb_push_payload");

            if (actions != null) {
                buttons = new ActionButton[actions.length()];
                int i = 0;
                while (i < actions.length()) {
                    buttons[i] = new ActionButton(context, actions.optJSONObject(i), buttonRadius, spacing);
                    buttons[i].setOnClickListener(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                    lp.weight = 1;
                    // Only buttons after the first get the gap, so the first sits flush against
                    // the row's padding.
                    if (i > 0) {
                        lp.setMargins(marginStart, marginTop, 0, 0);
                    }
                    buttonRow.addView(buttons[i], lp);
                    i++;
                }
            }

            FrameLayout bgLayer = new FrameLayout(context);
            applyBackground(context, bgLayer, actionsObj.optJSONObject("background"));

            // The row's id must exist before the background rules below refer to it.
            buttonRow.setId(random.nextInt());

            // As in the body, the background stretches to the button row's top and bottom edges,
            // so its height follows the row.
            RelativeLayout.LayoutParams bgLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bgLP.addRule(RelativeLayout.ALIGN_TOP, buttonRow.getId());
            bgLP.addRule(RelativeLayout.ALIGN_BOTTOM, buttonRow.getId());
            this.addView(bgLayer, bgLP);

            buttonRow.setPadding(spacing, topSpacing, spacing, spacing);
            this.addView(buttonRow, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            setId(random.nextInt());
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas) {
            clipCanvas(canvas, flags, clipPath);
            super.draw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            applyRoundedCorners(changed, l, t, r, b, bounds, clipPath, flags, cornerRadius);
        }

        /**
         * Only the buttons have this listener, and buttons exist only when "actions" is an array,
         * so `buttons` is always set here. With one button, entry 0 is used with action id 1.
         * Otherwise the first button uses entry 0 with id 1, and any other button uses entry 1
         * with id 2. A click event is logged only when that entry has a "url".
         */
        @Override
        public void onClick(View v) {
            tracker.setNotificationAndTime(QgConstants.lastClickNotificationKey, notificationId);
            String deepLink = "";
            String qgTag = "";
            if (buttons.length == 1) {
                deepLink = actions.optJSONObject(0).optString("url", "");
                qgTag = actions.optJSONObject(0).optString("qgTag", "");
                if(! deepLink.isEmpty())
                    InAppContainer.this.logEventWithAction("qg_inapp_clicked", 1, qgTag);
            } else {
                if (v == buttons[0]) {
                    deepLink = actions.optJSONObject(0).optString("url", "");
                    qgTag = actions.optJSONObject(0).optString("qgTag", "");
                    if(! deepLink.isEmpty())
                        InAppContainer.this.logEventWithAction("qg_inapp_clicked", 1, qgTag);
                } else {
                    deepLink = actions.optJSONObject(1).optString("url", "");
                    qgTag = actions.optJSONObject(1).optString("qgTag", "");
                    if(! deepLink.isEmpty())
                        InAppContainer.this.logEventWithAction("qg_inapp_clicked", 2, qgTag);
                }
            }

            Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "deepLink: `%s`", deepLink);

            // With a link, the card-level "fb_push_payload" goes to the opened activity as extras;
            // a payload that fails to convert is logged and the link opens without extras. The
            // card toggles in both branches.
            if (! deepLink.equals("")) {
                Bundle fbPayloadBundle = null;
                if (fbPayload != null) {
                    try {
                        fbPayloadBundle = Utility.jsonToBundle(fbPayload);
                    } catch (JSONException e) {
                        Utility.logFormatted(LogLevel.DEBUG, "InAppContainer", "JSONException - %s", e);
                    }
                }
                openDeepLink(deepLink, fbPayloadBundle);
                toggleChild();
            } else {
                toggleChild();
            }

            // Hiding comes after the link is opened, so the container disappears even as the
            // target activity starts.
            if (message.optBoolean(QgConstants.killOnDeepLinkClickKey, false)) {
                hide();
            }
        }
    }

    /**
     * A borderless button whose background is a rounded, bordered rectangle. The pressed state
     * uses a darker version of the same colour. `radius` is in pixels; `spacing` is used as the
     * padding on every side.
     */
    class ActionButton extends Button {
        public ActionButton(Context context, JSONObject buttonObj, float radius, int spacing) {
            super(context, null, android.R.attr.borderlessButtonStyle);
            // Clearing the transformation method stops the platform button style from upper-casing
            // the label.
            setTransformationMethod(null);
            setPadding(0, 0, 0, 0);

            int bgd = Color.parseColor(buttonObj.optString("backgroundColor", "#000000"));
            int borderWidth = (int) Math.round(buttonObj.optDouble("borderWidth", 0.0) * metrics.density);
            int borderColor = Color.parseColor(buttonObj.optString("borderColor", "#EEEEEE"));

            setPadding(spacing, spacing, spacing, spacing);

            JSONObject content = buttonObj.optJSONObject("content");
            applyContent(content);

            // Halving the HSV value darkens the colour but keeps its hue and saturation. Example:
            // for a background whose strongest channel is 0xC0, the value drops from about 0.75 to
            // about 0.38. The alpha is taken from the colour's top byte.
            float[] hsv = new float[]{0, 0, 0};
            Color.colorToHSV(bgd, hsv);
            hsv[2] *= 0.5;
            int hColor = Color.HSVToColor(bgd >> 24, hsv);

            // The normal and pressed drawables share radius and border and differ only in fill
            // colour.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(radius);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setStroke(borderWidth, borderColor);
            gradientDrawable.setColor(bgd);

            GradientDrawable hGradientDrawable = new GradientDrawable();
            hGradientDrawable.setCornerRadius(radius);
            hGradientDrawable.setShape(GradientDrawable.RECTANGLE);
            hGradientDrawable.setStroke(borderWidth, borderColor);
            hGradientDrawable.setColor(hColor);

            StateListDrawable drawable = new StateListDrawable();
            // The pressed state is added before the wildcard. A StateListDrawable uses the first
            // state that matches, so the reverse order would never show the pressed colour.
            drawable.addState(new int[]{android.R.attr.state_pressed}, hGradientDrawable);
            drawable.addState(StateSet.WILD_CARD, gradientDrawable);
            if (Build.VERSION.SDK_INT >= 16)
                setBackground(drawable);
            else
                setBackgroundDrawable(drawable);
            this.setWillNotDraw(false);
        }

        /**
         * Applies the same text, colour, size, font and alignment rules as `styleText`, but to the
         * button itself and without assigning an id. A null content leaves the button blank.
         */
        private void applyContent(JSONObject content) {
            if(content != null) {
                this.setText(content.optString("text", ""));
                this.setTextColor(Color.parseColor(content.optString("color", "#000000")));
                this.setTextSize((float) content.optDouble("size", 18.0));
                String font = content.optString("font", "system-regular");
                if ("system-regular".equalsIgnoreCase(font)) {
                    setTypeface(Typeface.DEFAULT);
                } else if ("system-light".equalsIgnoreCase(font)) {
                    setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                } else if ("system-bold".equalsIgnoreCase(font)) {
                    setTypeface(Typeface.DEFAULT_BOLD);
                } else if ("system-italic".equalsIgnoreCase(font)) {
                    setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else if ("system-bolditalic".equalsIgnoreCase(font)) {
                    setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                } else {
                    setTypeface(Typeface.DEFAULT);
                }
                String alignment = content.optString("align", "center");
                if ("left".equalsIgnoreCase(alignment)) {
                    setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else if ("center".equalsIgnoreCase(alignment)) {
                    setGravity(Gravity.CENTER);
                } else if ("right".equalsIgnoreCase(alignment)) {
                    setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    setGravity(Gravity.CENTER);
                }
            }
        }
    }

}
