/*
 * Singleton that follows the app's activity lifecycle and shows in-app campaigns over the current
 * activity. Campaigns live in a static JSON object keyed by notification id, loaded from and saved
 * to preferences. addCampaign stores or updates one, and triggerCampaign finds the first live
 * campaign whose event condition matches an event and, after its delay, shows it on the main
 * thread. Showing builds an InAppContainer, swaps it in as currentView, attaches it to the
 * activity's content frame and updates the display count. The lifecycle callbacks keep
 * currentActivity current, re-attach the current view on resume unless it was hidden, and can
 * enqueue a first-exit push when an activity stops on the first launch.
 */
package com.syleza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class InAppManager implements Application.ActivityLifecycleCallbacks {

    /**
     * The in-app view most recently shown; showCampaign replaces it, and onActivityResumed
     * re-shows a copy of its message, so it outlives the activity it was first attached to.
     */
    private InAppContainer currentView;

    private static String logTag = "InApp";
    /**
     * Every stored campaign, keyed by its notification id as a string; static, so all calls share
     * it, and loadCampaigns replaces it wholesale.
     */
    private static JSONObject campaigns;

    /**
     * Operator strings matched against a condition's "op" value; each compare method accepts only
     * a subset of them.
     */
    private String opEquals = "equals";
    private String opNotEquals = "!=";
    private String opContains = "contains";
    private String opNotContains = "not cont";
    private String opGreater = ">";
    private String opGreaterEquals = ">=";
    private String opLess = "<";
    private String opLessEquals = "<=";
    private String opExists = "exists";

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static InAppManager instance;
    private String currentActivityName;
    private Activity currentActivity;
    /**
     * Canonical class names of activities where in-apps are not shown; hideOnActivity fills it and
     * isActivityAllowed reads it.
     */
    private static List<String> hiddenActivities = new ArrayList<String>();
    private Context appContext;
    /**
     * True until the first onActivityStarted in this process, which passes it to QG.onStart and
     * then clears it.
     */
    private static boolean firstStart = true;
    static boolean fcmTokenRegistered = false;
    /**
     * Ids whose numTimesShown was already incremented in this process, so markCampaignShown counts
     * each campaign at most once per process.
     */
    static Set<Integer> shownNotificationIds = new HashSet<Integer>();

    // ids of the inApps that were added to the window
    static Set<Integer> replacedNotificationIds = new HashSet<Integer>();

     // ids of the notifications that have been shown at least once
    private Set<Integer> displayedNotificationIds = new HashSet<Integer>();
     // ids of the inApps which were expanded
    private Set<Integer> expandedNotificationIds = new HashSet<Integer>();
    // ids of the inApps which were hidden
    private Set<Integer> hiddenNotificationIds = new HashSet<Integer>();
    static Set<InAppContainer> inAppViews = new HashSet<InAppContainer>();

    /**
     * Returns the activity's android.R.id.content frame, which the in-app is added to; a
     * non-Activity context is rethrown as a ClassCastException with an explanatory message.
     */
    private View getContentView (Context context) {
        try {
            Activity activity = (Activity) context;
            return activity.getWindow().getDecorView().findViewById(android.R.id.content);
        } catch(ClassCastException e) {
            throw new ClassCastException("Please provide an Activity context for this InApp.");
        }
    }

    /**
     * The first call creates the instance, registers it for lifecycle callbacks, loads stored
     * campaigns and purges expired ones; later calls ignore the argument and return the same
     * instance. A JSON error while loading or purging is only logged, and the instance is still
     * returned.
     */
    public static InAppManager getInstance (Application application){
        if (instance != null) {
            return instance;
        }
        else {
            instance = new InAppManager(application);
            try {
                instance.loadCampaigns();
                instance.removeExpiredCampaigns();
            } catch (JSONException e) {
                Utility.logFormatted(LogLevel.DEBUG,logTag, "JSONException in loading/deleting campaign: %s", e);
            }

            return instance;
        }
    }
    /**
     * From this point on, every activity start feeds currentActivity; the application context is
     * kept for preferences and image loading.
     */
    private InAppManager(Application application){
        application.registerActivityLifecycleCallbacks(this);
        appContext = application.getApplicationContext();
    }

    /**
     * Runs on the activity's UI thread because it creates and attaches views. The campaign's id
     * goes into displayedNotificationIds, which makes triggerCampaign skip later triggers of it. A
     * previous view that is still attached logs a "qg_inapp_displayed" event and is detached
     * before the new view becomes currentView. The campaign is then marked shown and the view
     * attached. Failures are logged.
     */
    private void showCampaign (final Activity activity, final JSONObject campaign) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        displayedNotificationIds.add(campaign.optInt("notificationId"));

                        InAppContainer newView = new InAppContainer(activity);
                        newView.bindMessage(campaign);
                        newView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        if (currentView != null && currentView.getParent() != null) {
                            currentView.logEvent("qg_inapp_displayed");
                            ((ViewGroup)currentView.getParent()).removeView(currentView);
                        }
                        currentView = newView;
                        markCampaignShown(campaign);
                        refreshView(activity);
                    } catch (Exception e) {
                        Utility.logFormatted(LogLevel.DEBUG,logTag, "Exception in displaying campaign - %s", e);
                    }
                }
            });
        } catch (Exception e) {
            Utility.logFormatted(LogLevel.DEBUG,logTag, "Exception in displaying campaign - %s", e);
        }
    }

    /**
     * conditionValue is the campaign's threshold and actualValue is the event's value. For
     * example, ">" with conditionValue=5 and actualValue=7 means 7 > 5, which is true. An unknown
     * operator gives false.
     */
    private boolean compareDouble(String op, double conditionValue, double actualValue) {
        boolean result = true;
        if (op.equals(opGreater)) {
            if (!(actualValue > conditionValue)) {
                result = false;
            }
        } else if (op.equals(opGreaterEquals)) {
            if (!(actualValue >= conditionValue)) {
                result = false;
            }
        } else if (op.equals(opLess)) {
            if (!(actualValue < conditionValue)) {
                result = false;
            }
        } else if (op.equals(opLessEquals)) {
            if (!(actualValue <= conditionValue)) {
                result = false;
            }
        } else if (op.equals(opEquals)) {
            if (actualValue != conditionValue) {
                result = false;
            }
        } else if (op.equals(opNotEquals)) {
            if (actualValue == conditionValue) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same rules as compareDouble, on whole numbers: "<=" with conditionValue=10 and
     * actualValue=10 gives true, and "exists" or any unknown operator gives false.
     */
    private boolean compareLong(String op, long conditionValue, long actualValue) {
        boolean result = true;
        if (op.equals(opGreater)) {
            if (!(actualValue > conditionValue)) {
                result = false;
            }
        } else if (op.equals(opGreaterEquals)) {
            if (!(actualValue >= conditionValue)) {
                result = false;
            }
        } else if (op.equals(opLess)) {
            if (!(actualValue < conditionValue)) {
                result = false;
            }
        } else if (op.equals(opLessEquals)) {
            if (!(actualValue <= conditionValue)) {
                result = false;
            }
        } else if (op.equals(opEquals)) {
            if (actualValue != conditionValue) {
                result = false;
            }
        } else if (op.equals(opNotEquals)) {
            if (actualValue == conditionValue) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * All comparisons ignore case. "contains" checks whether the event value contains the
     * condition value. For example, conditionValue="Shoe" and actualValue="red shoes" match.
     * Either argument being null throws a NullPointerException.
     */
    private boolean compareString(String op, String conditionValue, String actualValue) {
        boolean result = true;
        boolean containsResult = actualValue.toLowerCase().contains(conditionValue.toLowerCase());
        // A "contains" or "not cont" that does not hold falls through to the final else and gives
        // false; for example, "not cont" with "shoe" against "red shoes" is false.
        if ((op.equals(opContains) && containsResult)
            || (op.equals(opNotContains) && !containsResult)
        ) {
            result = true;
        }
        else if (op.equals(opEquals)) {
            result = (conditionValue.toLowerCase().equals(actualValue.toLowerCase()));
        }
        else if (op.equals(opNotEquals)) {
            if (conditionValue.toLowerCase().equals(actualValue.toLowerCase())) {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Matches only when eventName equals the condition's "eventName". A missing operator or
     * missing conditions array matches on the name alone. With "and", the first failing condition
     * returns false, and otherwise the result is true. With "or", the first passing condition
     * gives true, and none gives false. Any other operator runs the checks but ignores them and
     * gives true. Example: "or" with [price > 5, color equals "red"] and the event {price: 3,
     * color: "Red"} matches through the second condition.
     */
    private boolean matchesCampaignEvent(String eventName, JSONObject campCond, JSONObject eventDetails) throws JSONException {

        boolean result = false;

        String campEventName = campCond.optString("eventName");

        if (campEventName.equals(eventName)) {

            String operator = campCond.optString("operator");
            if (operator == null || operator.equals("")) {
                return true;
            }
            // Lowercased so that "AND" or "Or" behave like "and" and "or".
            operator = operator.toLowerCase();

            JSONArray conditions = campCond.optJSONArray("conditions");

            if (conditions == null) {
                return true;
            }

            for (int i = 0; i < conditions.length(); i++) {
                boolean singleMatches = matchesCondition(eventDetails, conditions.getJSONObject(i));
                if (operator.equals("and") && !singleMatches) {
                    return false;
                }
                else if(operator.equals("or") && singleMatches) {
                    result = true;
                    break;
                }
            }

            // Reached after an "and" loop with no failure or for an unrecognised operator; for
            // "or", result stays false unless the loop set it.
            if (!operator.equals("or")) {
                result = true;
            }
        }

        return result;

    }


    /**
     * Only "equals" and "!=" apply to booleans; ordering operators give false.
     */
    private boolean compareBoolean(String op, boolean conditionValue, boolean actualValue) {
        boolean result = true;
        if (op.equals(opEquals)) {
            if (actualValue != conditionValue) {
                result = false;
            }
        } else if (op.equals(opNotEquals)) {
            if (actualValue == conditionValue) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Checks one {param, op, value} condition against the event's fields. "exists" only tests that
     * the param is present. Otherwise the runtime types pick the comparator: two whole numbers
     * compare as longs, a Float or Double condition against any Number compares as doubles, and
     * two Booleans or two Strings use their own comparators. Any other pairing gives false,
     * including a missing param or an Integer condition against a Double value.
     */
    private boolean matchesCondition(JSONObject eventDetails, JSONObject condition) throws JSONException {
        boolean result = false;

        String param = condition.optString("param","");
        String op = condition.optString("op","");

        if (op.equals(opExists)) {
            return eventDetails.has(param);
        }

        Object condObject = condition.opt("value");
        Object actualObject = eventDetails.opt(param);
        if ((condObject instanceof Integer || condObject instanceof Long)
                && (actualObject instanceof Integer || actualObject instanceof Long)) {
            long conditionLong = ((Number)condObject).longValue();
            long actualLong = ((Number)actualObject).longValue();
            result = compareLong(op, conditionLong, actualLong);
        }
        else if ((condObject instanceof Float || condObject instanceof Double) && actualObject instanceof Number) {
            double conditionVal = ((Number)condObject).doubleValue();
            double actualVal = ((Number)actualObject).doubleValue();
            result = compareDouble(op, conditionVal, actualVal);
        }
        else if (condObject instanceof Boolean && actualObject instanceof Boolean) {
            result = compareBoolean(op, (boolean)condObject, (boolean)actualObject);
        }
        else if (condObject instanceof String && actualObject instanceof String) {
            String conditionVal = condition.getString("value");
            String actualVal = eventDetails.getString(param);
            result = compareString(op, conditionVal, actualVal);
        }

        return result;
    }

    /**
     * Scans campaigns in the JSONObject's key order and returns the first eligible match, or null.
     * A campaign is skipped when its startTime is in the future, when it is showOnce (default
     * true) and already shown, or when numTimesShown has reached its cap. For example,
     * maxNumTimesToShow=3 with numTimesShown=3 is skipped, while -1 or a missing cap means no
     * limit. A campaign without startTime or whenCond throws a JSONException, which ends the whole
     * scan.
     */
    private JSONObject getMatchingCampaign(String eventName, JSONObject eventDetails) throws JSONException {
        Utility.log(LogLevel.DEBUG, logTag, "getMatchingCampaign called");

        JSONObject campaign = null;

        if (campaigns != null) {
            for (Iterator<String> iter = campaigns.keys(); iter.hasNext(); ) {
                String key = iter.next();
                JSONObject camp = campaigns.getJSONObject(key);

                long startTimeSeconds = camp.getLong("startTime");

                // if the campaign is not started yet, we'll move on to the next one.
                if (startTimeSeconds > Utility.getCurrentTimeSeconds()) {
                    continue;
                }

                boolean showOnce = camp.optBoolean("showOnce", true);
                boolean shown = camp.optBoolean("shown", false);

                if (showOnce && shown) {
                    continue;
                }

                int maxNumTimesToShow = camp.optInt("maxNumTimesToShow", -1);
                int numTimesShown = camp.optInt("numTimesShown", -1);

                if (maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown) {
                    continue;
                }

                JSONObject campCond = camp.getJSONObject("whenCond");

                if (matchesCampaignEvent(eventName, campCond, eventDetails)) {
                    campaign = camp;
                    break;
                }

            }
        }

        return campaign;
    }

    /**
     * A campaign is expired when its endTime is strictly before now in seconds. Keys are collected
     * first and removed after the iteration, so the JSONObject is not changed while its key
     * iterator is in use. The result is always persisted, even when nothing was removed. Requires
     * campaigns to be non-null, and an entry without endTime throws before anything is removed.
     */
    private void removeExpiredCampaigns() throws JSONException {
        long currentSeconds = Utility.getCurrentTimeSeconds();

        Iterator<String> campKeys = campaigns.keys();
        List<String> removeKeys = new ArrayList<String>();

        while (campKeys.hasNext()) {
            String campKey = campKeys.next();
            JSONObject campaign = campaigns.getJSONObject(campKey);
            long endTimeSeconds = campaign.getLong("endTime");
            if (endTimeSeconds < currentSeconds){
                removeKeys.add(campKey);
            }
        }

        for (int i = 0; i < removeKeys.size(); i++) {
            String key = removeKeys.get(i);
            campaigns.remove(key);
        }

        saveCampaigns();
    }

    /**
     * Attaches currentView to the activity's content frame after adding its campaign id to
     * replacedNotificationIds; expects currentView to be set and detached, which refreshView
     * ensures.
     */
    private void addViewToWindow (final Context context) {


        if (currentView != null && currentView.message != null) {
            replacedNotificationIds.add(currentView.message.optInt("notificationId"));
        }

        View decorView = getContentView(context);

        ((ViewGroup) decorView).addView(currentView);

    }

    /**
     * numTimesShown is incremented only the first time this id is shown in the process, so
     * re-attaching the same in-app on later resumes does not count again; a stored count of 2
     * becomes 3 once. The passed object then replaces the stored entry under its id, so keys added
     * to it, such as margin or expanded, are persisted too.
     */
    private void markCampaignShown(JSONObject campaign) throws JSONException {
        int notificationId = campaign.getInt("notificationId");
        if (!shownNotificationIds.contains(notificationId)) {
            shownNotificationIds.add(notificationId);
            campaign.put("numTimesShown", campaign.optInt("numTimesShown", 0) + 1);
        }
        campaign.put("shown", true);

        // update the last received notification id with this inApp's id.
        QG.getInstance(appContext).setNotificationAndTime(QgConstants.lastNotificationKey, campaign.getInt("notificationId"));


        campaigns.put(Integer.toString(notificationId), campaign);
        saveCampaigns();
    }

    /**
     * Uses the canonical class name, the same form that hideOnActivity stores.
     */
    private boolean isActivityAllowed(Activity currentActivity) {
        String className = currentActivity.getClass().getCanonicalName();
        Utility.log(LogLevel.DEBUG, logTag, "hideShowInApp: " + className);
        return !hiddenActivities.contains(className);
    }

    /**
     * Replaces the static campaigns with the JSON stored under the campaign key; a parse failure
     * throws before the assignment, leaving the previous value in place.
     */
    private void loadCampaigns() throws JSONException {
        campaigns = new JSONObject(Utility.getStringOrEmpty(appContext, QgConstants.campaignIdentifierKey));

        Utility.logFormatted(LogLevel.DEBUG, logTag, "campaigns: %s", campaigns);
    }

    /**
     * A view can have only one parent, so currentView is detached from its parent, possibly in
     * another activity, before being added to this one. Requires currentView to be non-null.
     */
    private void refreshView(final Context context) {
        if (currentView.getParent() != null) {
            ((ViewGroup)currentView.getParent()).removeView(currentView);
        }
        addViewToWindow(context);
    }

    /**
     * Adds the activity's class once; this class only ever adds to the private list, so in-apps
     * stay off that activity for the rest of the process.
     */
    void hideOnActivity(Activity context) {
        String className = context.getClass().getCanonicalName();

        Utility.log(LogLevel.DEBUG, logTag, "hideShowInApp: " + className);

        if (!hiddenActivities.contains(className)) {
            hiddenActivities.add(className);
        }
    }
    /**
     * The checks run in order: a matching campaign, a current activity, an allowed activity, and
     * no repeat of an in-app already displayed. The current view's vertical position is copied
     * into the campaign as "margin" before it is shown. The delay is delayInSeconds times 1000 ms,
     * so a missing value posts with no delay.
     */
    void triggerCampaign(String eventName, JSONObject eventDetails) {
        try {

            final JSONObject campaign = getMatchingCampaign(eventName, eventDetails);

            Utility.logFormatted(LogLevel.DEBUG,logTag, "campaigns matched: %s", campaign);

            if (campaign == null) {
                return;
            }

            if (currentActivity == null) {
                return;
            }

            if (!isActivityAllowed(currentActivity)) {
                return;
            }

            // displayedNotificationIds only grows, so once a campaign has been displayed, further
            // triggers for it are dropped while any in-app view with a message exists.
            if (currentView !=null && currentView.message != null && displayedNotificationIds.contains(campaign.optInt("notificationId"))) {
                return;
            }

            if (currentView != null && currentView.contentLayout != null) {
                campaign.put("margin", currentView.contentLayout.getY());
            }

            // Posted to the main looper, since events are also logged from worker threads. The
            // activity is read when the delay expires, not when the event fires, so it may be
            // null or a different activity by then; it is checked again then.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentActivity != null && isActivityAllowed(currentActivity))
                        showCampaign(currentActivity, campaign);
                }
            }, campaign.optInt("delayInSeconds",0) * 1000);

        } catch(JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG,logTag, "JSONException in loading campaign - %s", e);
        }
    }
    /**
     * Stores or updates a campaign under its notification id and carries over the stored shown
     * flag and numTimesShown. An incoming messageNo lower than the stored one is ignored, and an
     * equal or higher one replaces the entry: with a stored 4, an incoming 3 is dropped and an
     * incoming 5 is kept. An IOException from image loading leaves the campaign unstored. Saving
     * happens inside removeExpiredCampaigns.
     */
    void addCampaign(JSONObject campaign) throws JSONException{

        Utility.logFormatted(LogLevel.DEBUG, logTag, "campaign --- %s", campaign);

        String notificationId = Integer.toString(campaign.getInt("notificationId"));

        if (campaigns == null) {
            campaigns = new JSONObject();
        }

        boolean shown = false;
        int numTimesShown = 0;
        // Integer.MIN_VALUE lets a first arrival pass the messageNo check whatever its value.
        int messageNo = Integer.MIN_VALUE;

        JSONObject oldCampaign = campaigns.optJSONObject(notificationId);

        if (oldCampaign != null) {
            shown = oldCampaign.optBoolean("shown", false);
            numTimesShown = oldCampaign.optInt("numTimesShown", 0);
            // A stored campaign without messageNo throws here, and the exception reaches the
            // caller.
            messageNo = oldCampaign.getInt("messageNo");
        }

        if (messageNo <= campaign.getInt("messageNo")) {
            campaign.put("shown", shown);
            campaign.put("numTimesShown", numTimesShown);

            try {
                cacheImages(campaign);
            } catch(IOException e) {
                Utility.logFormatted(LogLevel.DEBUG, logTag, "FetchingResourcesException - %s", e);
                return;
            }

            campaigns.put(notificationId, campaign);
            removeExpiredCampaigns();
        }
    }

    /**
     * Passes the icon, and each background of the card's hero, body and actions sections whose
     * _type is "Image" in any letter case, to ImageLoader.loadImage under the in-app key. The
     * first IOException stops the remaining loads and propagates to addCampaign.
     */
    private void cacheImages(JSONObject camp) throws IOException{
        JSONObject creative;// pre-cache the images.
        String icon = camp.optString("icon");
        ImageLoader.loadImage(appContext, icon, QgConstants.qgInAppKey);
        creative = camp.optJSONObject("fbCreative");

        if (creative != null) {
            JSONObject card = creative.optJSONObject("fb_push_card");
            if (card != null) {


                String[] cardProperties = {
                        "hero", "body", "actions"
                };

                for (int i = 0; i < cardProperties.length; i++) {
                    JSONObject prop = card.optJSONObject(cardProperties[i]);
                    if (prop != null) {
                        JSONObject background = prop.optJSONObject("background");
                        if (background != null && "Image".equalsIgnoreCase(background.optString("_type"))) {
                            String imgUrl = background.optString("url");
                            ImageLoader.loadImage(appContext, imgUrl, QgConstants.qgInAppKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes campaigns as JSON text under the campaign key. When campaigns is null, the log line
     * is followed by a NullPointerException from toString, which the catch logs, and nothing is
     * written.
     */
    private void saveCampaigns() {

        if (campaigns == null) {
            Utility.log(LogLevel.DEBUG, logTag, "`campaigns` are null");
        }

        try {
            Utility.putStringPref(QgConstants.campaignIdentifierKey, campaigns.toString(), appContext);
        } catch(Exception e) {
            Utility.logFormatted(LogLevel.DEBUG, logTag, "Exception - %s", e);
        }

    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Utility.log(LogLevel.DEBUG, logTag, "activity created - " + activity.getClass().getSimpleName());
    }

    /**
     * Records the activity as current; firstStart is true only for the first start in the process
     * and is passed to QG.onStart together with fcmTokenRegistered.
     */
    public void onActivityStarted(Activity currentActivity) {
        currentActivityName = currentActivity.getClass().getSimpleName();
        this.currentActivity = currentActivity;
        QG.getInstance(currentActivity).onStart(firstStart, fcmTokenRegistered);

        firstStart = false;

        Utility.log(LogLevel.DEBUG, logTag, "activity started: " + currentActivity.getClass().getSimpleName());
    }

    /**
     * Re-shows the current in-app in the resumed activity unless the activity is hidden or the
     * in-app was recorded as hidden on an earlier pause. The message is deep-copied through its
     * JSON text, so edits to the copy leave the view's bound message alone. The first resume keeps
     * an expanded in-app expanded and records its id, and every later resume forces "expanded" to
     * false. The view's current vertical position is kept as "margin".
     */
    public void onActivityResumed(Activity currentActivity) {

        currentActivityName = currentActivity.getClass().getSimpleName();
        this.currentActivity = currentActivity;

        try {
            if (currentView != null && isActivityAllowed(currentActivity)) {

                if (currentView.message != null && !hiddenNotificationIds.contains(currentView.message.optInt("notificationId"))) {

                    JSONObject campaign = new JSONObject(currentView.message.toString());
                    // for keeping the inApp collapsed on runtime.
                    if (expandedNotificationIds.contains(campaign.optInt("notificationId"))) {
                        campaign.put("expanded", false);
                    }

                    if (campaign.optBoolean("expanded")) {
                        expandedNotificationIds.add(campaign.optInt("notificationId"));
                    }

                    if (currentView.contentLayout != null) {
                        float margin = currentView.contentLayout.getY();
                        campaign.put("margin", margin);
                    }

                    showCampaign(currentActivity, campaign);
                }
            }
        } catch (JSONException e) {
            Utility.logFormatted(LogLevel.DEBUG,logTag, "JSONException in displaying campaign: %s", e);
        }

        Utility.log(LogLevel.DEBUG, logTag, "activity resumed: " + currentActivity.getClass().getSimpleName());
    }

    /**
     * Only the name is updated here; currentActivity keeps pointing at this activity until another
     * starts or resumes or this one is destroyed.
     */
    public void onActivityPaused(Activity currentActivity) {
        currentActivityName = currentActivity.getClass().getSimpleName();
        // whenever the inApp is hidden, remember it in the hiddenNotificationIds list.
        if (currentView != null && currentView.getVisibility() == View.GONE) {
            if (currentView.message != null) {
                hiddenNotificationIds.add(currentView.message.optInt("notificationId"));
            }
        }
        Utility.log(LogLevel.DEBUG, logTag, "activity paused: " + currentActivity.getClass().getSimpleName());
    }

    /**
     * Enqueues the first-exit push only when the stopped activity's simple name equals the last
     * recorded name and the first-launch preference is still true. The flag is cleared before the
     * message is read, so an empty stored message still uses up that chance. The message goes to
     * NotificationJobIntentService as the "message" extra with the SDK action. Any exception is
     * logged and swallowed.
     */
    public void onActivityStopped(Activity activity) {

        try {
            Utility.log(LogLevel.DEBUG, logTag, "activity stopped: " + activity.getClass().getSimpleName());
            Utility.log(LogLevel.DEBUG, logTag, "mActivityName: " + currentActivityName);
            Utility.log(LogLevel.DEBUG, logTag, "First app launch: " + Utility.getBooleanPref(activity, QgConstants.firstLaunchKey, true));

            // Here, we check if the activity that is being stopped, is the same activity that was started
            // If firstLaunchKey is true, it will be changed to false here, but we'll only send the exit push on the first app launch.
            if (currentActivityName.equals(activity.getClass().getSimpleName()) && Utility.getBooleanPref(activity, QgConstants.firstLaunchKey, true)) {
                Utility.putBooleanPref(QgConstants.firstLaunchKey, false, activity);

                //check if fep has been set or not
                String msg = Utility.getStringOrEmpty(activity, QgConstants.firstExitPushKey);
                if (msg.isEmpty()) {
                    return;
                }

                Intent jobIntent = new Intent(appContext, NotificationJobIntentService.class);
                jobIntent.setAction(QgConstants.qgAction);

                Bundle b = new Bundle();
                Utility.logFormatted(LogLevel.DEBUG, logTag, "message: ", msg);
                b.putString("message", msg);

                jobIntent.putExtras(b);

                NotificationJobIntentService.enqueueIntent(appContext, jobIntent);

                Utility.log(LogLevel.DEBUG, logTag, "enqueued the first exit push");
            }

        } catch (Exception e) {
            Utility.log(LogLevel.DEBUG, logTag, "Exception: " + e);
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    /**
     * Clearing currentActivity here keeps pending delayed runnables and later triggers from
     * showing an in-app on a destroyed activity.
     */
    public void onActivityDestroyed(Activity activity) {
        Utility.log(LogLevel.DEBUG, logTag, "activity destroyed: " + activity.getClass().getSimpleName());
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

}
