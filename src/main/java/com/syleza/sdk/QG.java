/*
 * Collects analytics events, profile values and user details in memory and sends them to the
 * server in batches. Callers reach one process-wide instance through getInstance or initializeSdk;
 * setters and logEvent add to three caches under the batchedDataLogger lock. A scheduled timer,
 * flush or a full event cache merges those caches into one pending dataPoint and posts it with an
 * async request, keeping at most one request in flight. The data point is dropped after a 200–499
 * response and otherwise kept and resent with newer data merged in. Caches are written to
 * preferences in onStop and reloaded at construction.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.syleza.sdk.a.ApiRequest;
import com.syleza.sdk.a.ApiResponse;
import com.syleza.sdk.b.NotificationHelper;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QG{
    /**
     * Single shared instance, created lazily by getInstance or initializeSdk; constructing it also
     * starts the batching timer.
     */
    private static QG qg=null;
    /**
     * Set only by the Application overload of initializeSdk; logEvent skips campaign triggering
     * while it is null.
     */
    private static InAppManager inApp =null;
    /**
     * Running count of error responses, loaded from and saved to preferences alongside the caches.
     */
    private long errCount;
    /**
     * Static, so every data point reads the same value; filled from Utility.getOrCreateUserId in
     * initialize and null until then.
     */
    private static Long userId;
    private final Context context;
    /**
     * Written by both initializeSdk and initialize; appId is also hashed into the appSecret header
     * of each send.
     */
    static String senderId, appId;
    private String packageName;
    private static String LOG_TAG="QG";

    // store data generated within the session here
    private JSONArray cachedEvents ;
    /**
     * These caches are replaced, not emptied, by clearCachedData, so a data point built from them
     * keeps the old objects while new writes go to fresh ones.
     */
    private JSONObject cachedUserDetails;
    private JSONObject cachedProfile;
    // at a single point of time, we want to have only one request in flight.
    private boolean requestInFlight;
    // This is the data point that is under flight currently at once.
    private JSONObject dataPoint;

    /**
     * Reset to true by the constructor and cleared by disableLocationTracking.
     */
    static boolean trackLocn = true;
    /**
     * Cleared when a "notification_clicked" event is logged.
     */
    static boolean showDripPush = false;

    /**
     * The caches start empty and are then overwritten by cacheBatchedDataFromPrefs with saved
     * JSON, before the timer is started, so the first timer run already sees restored data.
     */
    private QG(Context context) {
            this.context = context;
            packageName = context.getPackageName();
            cachedEvents = new JSONArray();
            cachedProfile = new JSONObject();
            cachedUserDetails = new JSONObject();
            requestInFlight = false;
            dataPoint = new JSONObject();
            trackLocn = true;
            NotificationHelper.createChannels(context);

            cacheBatchedDataFromPrefs(context);

            // Utility.scheduledFuture is static, so only an instance that finds it null starts a
            // timer, and that timer runs that instance's batchedDataLogger.
            if(Utility.scheduledFuture == null){
                Utility.log(LogLevel.DEBUG, LOG_TAG, "Inside QG : scheduledFuture is null");
                // First run after 5 seconds, then every 15 seconds, each trying to merge and send
                // whatever has been cached.
                Utility.scheduledFuture = Utility.getScheduledExecutor().scheduleAtFixedRate(
                        batchedDataLogger, 5, 15, TimeUnit.SECONDS
                );
            }

            startJobSchedulerIfNeeded();
    }

    /**
     * run() is synchronized on this Runnable, so the timer, flush() and the full-cache path in
     * logEvent never merge and send at the same time, nor while an event, profile value or user
     * detail is being cached.
     */
    final Runnable batchedDataLogger = new Runnable() {
        @Override
        public synchronized void run() {
            // Nothing is merged or sent without network info or while a request is in flight; the
            // caches keep their contents until a later run.
            if (ContextUtils.getNetworkInfo(context) != null && !requestInFlight) {
                // merge the cached data into the data point
                createOrMergeDataPoint();

                // if there is some data in the merged object then send to server
                if (dataPoint.length() != 0) {
                    // The dataPoint field keeps this object after sending; it is only replaced
                    // when a 200–499 response arrives, so an unanswered or failed batch goes out
                    // again with later data merged in.
                    sendJsonToServer(dataPoint);
                }
            } else {
                Utility.log(LogLevel.DEBUG, LOG_TAG, "inside the batched data logger : requestInFlight : " + requestInFlight);
            }
        }
    };


    /**
     * Missing preferences fall back to empty JSON text, so a first start restores empty caches.
     * Parsing goes field by field: if the events text fails to parse, the profile is already
     * restored while events and user details keep their previous values.
     */
    private synchronized void cacheBatchedDataFromPrefs(Context context){
        String profileAsString = Utility.getStringPref(context, QgConstants.profileAsStringKey, "{}");
        String eventsAsString = Utility.getStringPref(context, QgConstants.eventsAsStringKey, "[]");
        String userDetailsAsString = Utility.getStringPref(context, QgConstants.userDetailsAsStringKey, "{}");
        errCount = Utility.getLongPref(context, QgConstants.errorsKey, 0L);
        try{
            cachedProfile = new JSONObject(profileAsString);
            cachedEvents = new JSONArray(eventsAsString);
            cachedUserDetails = new JSONObject(userDetailsAsString);
        }catch (JSONException e) {
            Utility.log(LogLevel.DEBUG, LOG_TAG, "JSONException in caching data from preferences");
        }
    }

    /**
     * Reassigns new objects rather than removing entries, so the objects just placed into a data
     * point stay intact there.
     */
    private void clearCachedData(){
        // clear the cachedEvents, userDetails and profile. All the data is in the data point now.
        cachedEvents = new JSONArray();
        cachedUserDetails = new JSONObject();
        cachedProfile = new JSONObject();
        Utility.log(LogLevel.DEBUG, LOG_TAG, "cached data cleared");
    }


    /**
     * Returns an empty object, leaving the caches alone, when all three are empty; otherwise it
     * wraps the cache objects themselves under their table keys and then detaches them via
     * clearCachedData. Example: one cached event and nothing else gives userId, device "android",
     * an empty profile and user details, and an events array of one.
     */
    private JSONObject createDataPoint(){
        JSONObject dataPoint = new JSONObject();
        if(cachedProfile.length() == 0 && cachedUserDetails.length() == 0 && cachedEvents.length() == 0){
            return dataPoint;
        }
        try{

            // A null userId stores nothing under userIdKey, because org.json put with a null value
            // removes the key.
            dataPoint.put(QgConstants.userIdKey, userId);
            dataPoint.put(QgConstants.deviceKey, "android");
            dataPoint.put(QgConstants.profilesTable, cachedProfile);
            dataPoint.put(QgConstants.userDetailsTable, cachedUserDetails);
            dataPoint.put(QgConstants.eventsTable, cachedEvents);
            clearCachedData();
        }catch (JSONException e){
            Utility.log(LogLevel.DEBUG, LOG_TAG, "JSONException in logging data point");
        }
        Utility.logFormatted(LogLevel.DEBUG, LOG_TAG, "length of json object : %s", dataPoint.length());
        return dataPoint;
    }

    /**
     * With no pending data point a fresh one is built from the caches; with one pending, the
     * cached data is added into its existing sections.
     */
    private void createOrMergeDataPoint(){

        // check if data point is empty
        if(dataPoint.length() == 0){
            // so create a new data point from the cached data.
            dataPoint = createDataPoint();
        }else{
            // there is some data in the datapoint object
            // create a new json object and merge data to it
            JSONObject newDataPoint = new JSONObject();
            // With nothing cached the pending data point is left as it is and will be sent again
            // unchanged.
            if(cachedProfile.length() == 0 && cachedUserDetails.length() == 0 && cachedEvents.length() == 0){
                return;
            }
            try{
                // These are the data point's own objects, so the loops below add into them
                // directly; the null fallbacks only cover a data point lacking a section.
                JSONObject userDetails = dataPoint.optJSONObject(QgConstants.userDetailsTable);
                JSONArray events = dataPoint.optJSONArray(QgConstants.eventsTable);
                JSONObject profile = dataPoint.optJSONObject(QgConstants.profilesTable);
                if(userDetails == null){
                    userDetails = new JSONObject();
                }
                if(events == null){
                    events = new JSONArray();
                }
                if(profile == null){
                    profile = new JSONObject();
                }
                // dataPoint objects already has it's contents
                // so call them and then add them to the current dataPoint
                for(int index = 0; index<cachedEvents.length(); index++){
                    // Events are appended in order: pending [e1] plus cached [e2, e3] gives [e1,
                    // e2, e3].
                    events.put(cachedEvents.opt(index));
                }

                Iterator<String> profileIter = cachedProfile.keys();
                while(profileIter.hasNext()){
                    String key = profileIter.next();
                    // A cached profile key replaces the pending value for that key, so the newest
                    // value wins; user details below behave the same way.
                    profile.put(key, cachedProfile.opt(key));
                }

                Iterator<String> userDetailsIter = cachedUserDetails.keys();
                while(userDetailsIter.hasNext()){
                    String key = userDetailsIter.next();
                    userDetails.put(key, cachedUserDetails.opt(key));
                }

                // userId is read again here, so a merged data point carries the current static
                // value rather than the one from when it was first built.
                newDataPoint.put(QgConstants.userIdKey, userId);
                newDataPoint.put(QgConstants.deviceKey, "android");
                newDataPoint.put(QgConstants.profilesTable, profile);
                newDataPoint.put(QgConstants.userDetailsTable, userDetails);
                newDataPoint.put(QgConstants.eventsTable, events);

            }catch (JSONException e){
                Utility.log(LogLevel.DEBUG, LOG_TAG, "JSONException in merging data point");
            }
            // if the new json object has some content
            // Assign this as the new data point.
            if(newDataPoint.length() != 0){
                dataPoint = newDataPoint;
                clearCachedData();
            }
            Utility.logFormatted(LogLevel.DEBUG, LOG_TAG, "length of data point after merging : %s", dataPoint.length());
        }
    }

    /**
     * Called after a 200–499 response: resets the pending data point and overwrites the saved
     * caches with empty JSON and zero errors, so a restart does not restore and resend them. The
     * in-memory caches are not touched.
     */
    private void deleteDataPointAndPreferences(Context context){
        dataPoint = new JSONObject();
        Utility.putStringPref(QgConstants.profileAsStringKey, "{}", context);
        Utility.putStringPref(QgConstants.eventsAsStringKey, "[]", context);
        Utility.putStringPref(QgConstants.userDetailsAsStringKey, "{}", context);
        Utility.putLongPref(QgConstants.errorsKey, 0, context);
        Utility.log(LogLevel.DEBUG, LOG_TAG, "dataPoint and shared preferences cleared");
    }
    /**
     * Uses the click-specific preference key and window, falling back to
     * clickAttributionWindowSeconds when no window is saved.
     */
    private Long getClickedNotificationId(){
        return getNotificationId(QgConstants.lastClickNotificationKey, QgConstants.clickAttributionWindowKey,
                QgConstants.clickAttributionWindowSeconds);
    }
    public static QG getInstance(Context context){
        return getInstance(context, true);
    }
    /**
     * Only the first call constructs and initializes; later calls return the same instance and
     * ignore both the context and checkDaily.
     */
    protected static QG getInstance(Context context, boolean checkDaily) {
        if (qg == null){
            qg = new QG(context);
            qg.initialize(checkDaily);
        }
        return qg;
    }
    /**
     * Reads the pair stored under lastNotificationKey against the general attribution window.
     */
    private Long getNotificationId(){
        return getNotificationId(QgConstants.lastNotificationKey, QgConstants.attributionWindowKey,
                QgConstants.attributionWindowSeconds);
    }

    /**
     * Reads an {"id","time"} JSON pair as written by setNotificationAndTime and returns the id
     * only while the pair is younger than the window. Example: time 1000, now 1500, window 600
     * gives 500 < 600, so the id is returned; at now 1600 the difference equals the window and
     * null is returned.
     */
    private Long getNotificationId(String notificationIdKey, String attributionWindowKey, long attributionWindowSeconds){
        Long notId = null;
        String notificationTimePair = Utility.getPrefs(context).getString(notificationIdKey, "");
        if(!notificationTimePair.equals("")){
            try {
                Long attributionWindow = Utility.getPrefs(context).getLong
                        (attributionWindowKey, attributionWindowSeconds);
                JSONObject lastNotification = new JSONObject(notificationTimePair);
                Long lastNotificationTime = lastNotification.optLong("time",0);
                Long currentTime = Utility.getCurrentTimeSeconds();
                if(currentTime - lastNotificationTime < attributionWindow){
                    // optLong gives 0 when "id" is missing, so an in-window pair without an id
                    // yields 0, not null.
                    notId = lastNotification.optLong("id");
                }
            }catch (JSONException e){
                Utility.log(LogLevel.DEBUG, LOG_TAG, "JSONException in getting the notification id from preferences");
            }

        }
        return notId;
    }

    /**
     * Sets the statics and resolves the user id; it does not persist appId or senderId, which the
     * boolean overload reads from preferences.
     */
    private void initialize(String appId, String senderId) {
            QG.senderId = senderId;
            // Log App Identification details
            userId = Utility.getOrCreateUserId(context);
            QG.appId = appId;

            // logging some important details to equivalent tags
            Utility.logFormatted(LogLevel.SETTINGS, QgConstants.settingsTag, "%s: %s\n %s: %s\n %s: %s\n",
                    QgConstants.appIdKey, QG.appId,
                    QgConstants.userIdKey, userId,
                    "senderId", QG.senderId);
    }

    /**
     * Needs initializeSdk to have stored both ids in preferences; otherwise it logs a developer
     * error and stops. With dailyCheck, the job is enqueued at most once per 86400 seconds: a
     * stamp 50000 seconds old returns early, one 90000 seconds old enqueues and records the new
     * time.
     */
    private void initialize(boolean dailyCheck) {
            String appId = Utility.getPrefs(context).getString(QgConstants.appIdKey, "");
            String senderId = Utility.getPrefs(context).getString("senderId", "");
            if (senderId.equals("") || appId.equals("")){
                Utility.log(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag,
                    "Please call initializeSdk function in onCreate() method");
                return;
            }
            initialize(appId, senderId);
            if(dailyCheck) {
                Long previousTimeStamp = Utility.getPrefs(context).getLong(QgConstants.lastGetUserDetailsTimeKey, 0);
                Long currentTimeStamp = Utility.getCurrentTimeSeconds();
                if(currentTimeStamp-previousTimeStamp < 86400){
                    return;
                }
            }
            // The timestamp is written after enqueueing, whether or not the daily check ran.
            Utility.enqueueNotificationJob(context);
            Utility.putLongPref(QgConstants.lastGetUserDetailsTimeKey,
                Utility.getCurrentTimeSeconds(), context);
    }

    public static void initializeSdk(Application application, String appId){

        initializeSdk(application, appId, "YOUR_FCM_SENDER_ID");
    }

    /**
     * Context-level setup runs first; the in-app manager is created on the first call only.
     */
    public static void initializeSdk(Application application, String appId, String senderId){
        initializeSdk(application.getApplicationContext(), appId, senderId);
        if(inApp == null)
            inApp = InAppManager.getInstance(application);
    }
    /**
     * Queues a fetch request, creates the instance if needed, then saves appId and senderId to
     * preferences before initialize(false) reads them back; with the saves after that call,
     * initialize would find empty values and stop. Both attribution windows are reset to their
     * defaults on every call.
     */
    private static void initializeSdk(Context context, String appId, String senderId){
        try{
            Intent requestIntent = new Intent(context, NotificationJobIntentService.class);
            requestIntent.setAction(QgConstants.fetchUserDataAction);
            NotificationJobIntentService.enqueueIntent(context, requestIntent);
        }catch (Exception e){
            Utility.logFormatted(LogLevel.DEBUG, LOG_TAG,
                    "Exception in starting intent for fetching inapp : %s", e);
        }
        if(qg == null){
            Utility.log(LogLevel.DEBUG, LOG_TAG, "Inside initializeSdk : qg object is null creating new object");
            qg = new QG(context);
        }
        else{
            Utility.log(LogLevel.DEBUG, LOG_TAG, "Inside initializeSdk : qg object is not null");
        }
        QG.appId = appId;
        QG.senderId = senderId;
        Utility.putStringPref(QgConstants.appIdKey, appId, context);
        Utility.putStringPref("senderId", senderId, context);
        qg.setAttributionWindow(QgConstants.attributionWindowSeconds);
        qg.setClickAttributionWindow(QgConstants.clickAttributionWindowSeconds);
        qg.initialize(false);
    }

    /**
     * An empty object passes, since the loop never runs.
     */
    private static boolean isJsonValidated(JSONObject parameters) throws JSONException{
        boolean jsonValidated = true;
        Iterator<String> iterator = parameters.keys();
        while(iterator.hasNext()){
            String key = iterator.next();
            // Validation stops at the first key whose value fails isPrimitiveOrPrimitiveArray, and
            // the whole event is rejected.
            if(!Utility.isPrimitiveOrPrimitiveArray(parameters.get(key))){
                Utility.log(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag,
                        "Parameter values must be instance of String, Number or Boolean");
                jsonValidated = false;
                break;
            }
        }
        return jsonValidated;
    }

    /**
     * Returns true only for JSON text whose "source" field equals "QG" in any letter case;
     * non-JSON text or a missing field gives false.
     */
    public static boolean isQGMessage(String message){
        boolean  qgMessage= false;
        try {
            JSONObject jsonMessage = new JSONObject(message);
            String source = jsonMessage.optString("source");
            if(source.equalsIgnoreCase("QG")){
                qgMessage = true;
            }
        }catch (JSONException e){
            // this is not a qg message, so ignore it
        }
        return qgMessage;
    }
    /**
     * Rejects null, names containing a period and names over 64 characters; a name of exactly 64
     * characters passes, as does an empty name.
     */
    private boolean isValidEventName(String eventName){
        boolean eventNameValidated = false;
        if(eventName != null){
            if(eventName.contains(".")){
                Utility.log(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag,
                        "eventName should not contain \".\" ");
            }else if(eventName.length() > 64){
                Utility.log(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag,
                        "eventName should be maximum of 64 characters");
            }
            else{
                eventNameValidated = true;
            }
        }
        return eventNameValidated;
    }
    public static void logFcmId(Context context) {
        Utility.registerFcmToken(context);
    }

    /**
     * Headers carry the hashed appId and the instance's package name; the response callback
     * decides whether the data point is dropped.
     */
    private void sendJsonToServer(JSONObject dataPoint) {
        ApiRequest request = ApiRequest.create(dataPoint);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("appSecret", Utility.hashWithSecret(appId));
        request.addHeader("Package-Name", qg.packageName);
        request.setUrl(Utility.getBaseUrl());

        request.setListener(new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                int statusCode = response.getStatusCode();
                // The error check and the status range are separate, so an error response with a
                // status of 200–499 both counts as an error and drops the data.
                if(response.isError()) {errCount+=1;}
                // Statuses from 200 to 499 drop the batch; any other status, such as 503, keeps
                // dataPoint for the next timer run.
                if(statusCode>199 && statusCode<500){
                    // drop the data point on success or client error
                    QG.this.dataPoint = new JSONObject();
                    deleteDataPointAndPreferences(context);
                }
                // no matter what the response is, we should clear the flag
                // and should not get stuck to sending request once
                requestInFlight = false;
            }

        });

        // send request asynchronously; the task sets the in-flight flag before sending
        new AsyncTask<ApiRequest, Void, ApiResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                requestInFlight = true;
            }

            // Runs on the executor thread and sends the single request passed to
            // executeOnExecutor.
            protected ApiResponse doInBackgroundRequest(ApiRequest... requests) {
                return requests[0].send();
            }

            // The Runnable is run in place, not posted, so the listener is called directly on the
            // thread that runs onPostExecute.
            protected void deliverResponse(final ApiResponse response) {

                super.onPostExecute(response);
                // The listener is read back through the response's request rather than captured in
                // this task.
                final ApiRequest.ResponseCallback listener = response.getRequest().getListener();
                if (listener != null) {
                    new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    }.run();
                }
            }
            @Override
            protected ApiResponse doInBackground(ApiRequest[] params) {
                return doInBackgroundRequest(params);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliverResponse(result);
            }
        }.executeOnExecutor(Utility.getExecutor(), request);
    }
    /**
     * Every profile setter ends here: the gcmIdKey key is refused with a log, and only values
     * accepted by Utility.isPrimitiveJson are cached; other values are ignored silently.
     */
    private  <E> void set(String key, E value){
        if(QgConstants.gcmIdKey.equals(key)){
            Utility.logFormatted(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag,
                    "Keys cannot be %s", QgConstants.gcmIdKey);
            return;
        }
        if(Utility.isPrimitiveJson(value)){
            logProfile(key, value);
        }
    }
    /**
     * Does nothing while the "interval" preference, in hours, is zero, or below API 21. A job with
     * id fetchJobId is scheduled once; if one is already pending it is left as is, so a changed
     * interval has no effect until that job is gone.
     */
    private void startJobSchedulerIfNeeded(){
        long interval = Utility.getLongPref(context, "interval", 0);
        if (interval == 0) {
            return;
        }
        Utility.logFormatted(LogLevel.DEBUG, LOG_TAG, "Build.VERSION.SDK_INT: %s", Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            Utility.logFormatted(LogLevel.DEBUG, LOG_TAG, "Number of scheduled jobs: %s", jobScheduler.getAllPendingJobs().size());
            // Return from here if the job is already scheduled.
            for (JobInfo job : jobScheduler.getAllPendingJobs()){
                if(job.getId() == QgConstants.fetchJobId){
                    return;
                }
            }

            ComponentName serviceComponent = new ComponentName(context, JobSchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(QgConstants.fetchJobId, serviceComponent);
            // The scheduler runs the job only if a network is available.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Hours to milliseconds: an interval of 6 gives 6 × 3 600 000 = 21 600 000 ms.
            builder.setPeriodic(interval * 60 * 60 * 1000L);
            jobScheduler.schedule(builder.build());
            Utility.log(LogLevel.DEBUG, LOG_TAG, "scheduled the job to send an event to the server");
        }
    }

    /**
     * Synchronized on this instance, not on batchedDataLogger, so it is serialized with
     * cacheBatchedDataFromPrefs but not with the methods that write the caches.
     */
    private synchronized void writeBatchedDataToPrefs(Context context){
        Utility.putStringPref(QgConstants.profileAsStringKey, cachedProfile.toString(), context);
        Utility.putStringPref(QgConstants.eventsAsStringKey, cachedEvents.toString(), context);
        Utility.putStringPref(QgConstants.userDetailsAsStringKey, cachedUserDetails.toString(), context);
        Utility.putLongPref(QgConstants.errorsKey, errCount,  context);
    }

    public void deleteStoredNotifications() {
        NotificationStorage.clearNotifications(context);
    }

    public void disableLocationTracking() {
        trackLocn = false;
    }

    /**
     * Runs one merge-and-send pass on the calling thread, with the same network and in-flight
     * checks as the timer.
     */
    public void flush() {
        batchedDataLogger.run();
    }

    public JSONArray getStoredNotifications() {
        return NotificationStorage.getNotificationArray(context);
    }

    public void hideInApp(Activity activity){
        inApp.hideOnActivity(activity);
    }

    /**
     * Each overload fills the missing arguments with null and delegates to the four-argument form.
     */
    public void logEvent(String eventName) {
        logEvent(eventName, null, null, null);
    }

    public void logEvent(String eventName, Double value) {
        logEvent(eventName, null, value, null);
    }

    public void logEvent(String eventName, Double value, String currency) {
        logEvent(eventName, null, value, currency);
    }

    public void logEvent(String eventName, JSONObject parameters) {
        logEvent(eventName, parameters, null, null);
    }

    public void logEvent(String eventName, JSONObject parameters, Double value) {
        logEvent(eventName, parameters, value, null);
    }

    /**
     * Drops the whole call, without throwing, when the parameters or the name fail validation.
     * Example: "purchase" with value 9.5, currency "USD" and no parameters gives eventName, vts
     * 9.5 and vtsCurr; a null put stores nothing, so no parameters key appears, and a currency of
     * any other length is left out.
     */
    public void logEvent(String eventName, JSONObject parameters, Double value, String currency) {
        try{
            if ((parameters == null || isJsonValidated(parameters)) && isValidEventName(eventName)){
                if("notification_clicked".equalsIgnoreCase(eventName)){
                    showDripPush = false;
                }
                JSONObject event = new JSONObject();
                event.put("eventName", eventName);
                event.put("vts", value);
                if(currency != null && currency.length() == 3)
                    event.put("vtsCurr", currency);
                event.put("parameters", parameters);
                // Both ids are looked up when the event is logged, so attribution depends on how
                // old the stored notifications are now, not when the batch is sent.
                Long notId = getNotificationId();
                // An event is tagged dripPush when the attributed notification id equals the
                // stored dripPushIdKey value.
                if(notId != null && Utility.getLongPref(context, QgConstants.dripPushIdKey, 0) == notId){
                    event.put("dripPush", true);
                }
                if(notId != null)
                    event.put("notificationId", notId);
                notId = getClickedNotificationId();
                if(notId != null)
                    event.put("lastClkdNotId", notId);
                // In-app campaigns are triggered from the name and parameters before the event is
                // cached.
                if(inApp != null)
                    inApp.triggerCampaign(eventName, parameters);
                logEvent(event);
                Utility.log(LogLevel.DEBUG, QgConstants.eventsTableName, event.toString());
            }
        }catch(JSONException e){
            Utility.logFormatted(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag,
                    "Error in sending events %s", e);
        }
    }

    /**
     * Stamps qgtsKey with the current seconds when the event is cached, not when it is sent.
     */
    protected void logEvent(JSONObject event) {
        try{
            event.put(QgConstants.qgtsKey, Utility.getCurrentTimeSeconds());
            // The cache holds at most 100 events. Once it is full, a send is attempted instead of
            // appending. The caches change under the logger's lock, which its merge holds.
            synchronized (batchedDataLogger) {
                if(cachedEvents.length() < 100) {
                    cachedEvents.put(event);
                }else{
                    // The lock is already held, so calling the synchronized run here re-enters it
                    // rather than blocking.
                    batchedDataLogger.run();
                }
            }
        }catch (JSONException e){
            Utility.log(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag, "JSONException in logging event");
        }
    }
    /**
     * Exception details pass the same parameter validation, so a value failing
     * isPrimitiveOrPrimitiveArray causes the whole report to be skipped.
     */
    void logException(JSONObject exceptionDetails){
        logEvent("qg_exception", exceptionDetails, null, null);
    }
    <E> void logProfile(String param, E value){
        // Caches one profile value; a later value for the same key replaces it before sending.
        try{
            synchronized (batchedDataLogger) {
                cachedProfile.put(param, value);
            }
        }catch (JSONException e){
            Utility.log(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag, "JSONException in logging profile");
        }
    }
    /**
     * Copies each key into the user-details cache, overwriting earlier values; a failing get stops
     * the copy part way, keeping the keys copied so far.
     */
    void logUserDetails(JSONObject userDetails){
        try{
            synchronized (batchedDataLogger) {
                Iterator<String> iterator = userDetails.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    cachedUserDetails.put(key, userDetails.get(key));
                }
            }
        }catch (JSONException e){
            Utility.log(LogLevel.DEVELOPER_ERRORS, QgConstants.developerErrorTag, "JSONException in logging userDetails");
        }
    }
    public void onStart() {
    }

    // log "app_launched" for a new user and register the fcm token
    // when it is new or not set yet
    void onStart(boolean isNew, boolean isFcmSet){
        if(isNew) {
            // The launch event goes through the normal logEvent validation and caching.
            QG.getInstance(context).logEvent("app_launched");
            Utility.registerFcmToken(context);
        }
        if(!isFcmSet) {
            Utility.registerFcmToken(context);
        }
    }

    public void onStop() {
            Utility.log(LogLevel.DEBUG, LOG_TAG, "onstop");
            // Saves the current caches and error count so they survive a restart; the pending
            // dataPoint is not saved.
            writeBatchedDataToPrefs(context);
    }

    /**
     * Stored in seconds; getNotificationId compares it with the age of the stored pair, and
     * initializeSdk resets it to the default on each call.
     */
    public void setAttributionWindow(long attributionWindow) {
        Utility.putLongPref(QgConstants.attributionWindowKey, attributionWindow, context);
    }

    public void setCity(String city) {
        set("city", city);
    }

    public void setClickAttributionWindow(long attributionWindow) {
        Utility.putLongPref(QgConstants.clickAttributionWindowKey, attributionWindow, context);
    }

    public <E> void setCustomUserParameter(String key, E value) {
        set(key, value);
    }

    public void setDayOfBirth(int dateOfBirth) {
        set("day_of_birth", dateOfBirth);
    }

    public void setEmail(String email) {
        set("email", email);
    }

    public void setFirstName(String firstName) {
        set("first_name", firstName);
    }

    public void setLastName(String lastName) {
        set("last_name", lastName);
    }

    public void setMaxNumStoredNotifications(long max) {
        Utility.putLongPref(QgConstants.maxStoredNotificationsKey, max, context);
    }

    public void setMonthOfBirth(int monthOfBirth) {
        set("month_of_birth", monthOfBirth);
    }

    public void setName(String name) {
        set("name", name);
    }

    /**
     * Writes the {"id","time"} pair that getNotificationId later reads back, with time taken as
     * the current seconds at this call.
     */
    void setNotificationAndTime(String notificationKey, long toSaveId){
        JSONObject idTimeRel = new JSONObject();
        try{
            idTimeRel.put("id", toSaveId);
            idTimeRel.put("time", Utility.getCurrentTimeSeconds());
            Utility.putStringPref(notificationKey, idTimeRel.toString(), context);
        }catch (JSONException e){
            Utility.log(LogLevel.DEBUG, LOG_TAG, "JSONException in setting notification and time");
        }
    }

    public void setPhoneNumber(String phoneNo) {
        set("phoneNo", phoneNo);
    }

    protected void setQgEmail(String qgEmail) {
        set("qgEmail", qgEmail);
    }

    /**
     * Stored as the profile key "user_id" in the batched data; the static userId placed in each
     * data point is not changed.
     */
    public void setUserId(String userId) {
        set("user_id", userId);
    }

    public void setUtmCampaign(String utmCampaign) {
        set("utmCampaign", utmCampaign);
    }

    public void setUtmContent(String utmContent) {
        set("utmContent", utmContent);
    }

    public void setUtmMedium(String utmMedium) {
        set("utmMedium", utmMedium);
    }

    public void setUtmSource(String utmSource) {
        set("utmSource", utmSource);
    }

    public void setUtmTerm(String utmTerm) {
        set("utmTerm", utmTerm);
    }

    public void setYearOfBirth(int yearOfBirth) {
        set("year_of_birth", yearOfBirth);
    }

}
