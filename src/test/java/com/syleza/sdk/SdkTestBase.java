package com.syleza.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syleza.stub.JobWorkRunner;
import com.syleza.stub.SdkServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Starts the stand-in server, points the SDK at it and clears the SDK's process-wide state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWorkRunner.class)
public abstract class SdkTestBase {
    protected SdkServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new SdkServer();
        // System properties are process-wide. They are set before any SDK call so that every send
        // reaches this server.
        System.setProperty("syleza.ingestUrl", server.ingestUrl());
        System.setProperty("syleza.userDataUrl", server.userDataUrl());
        // Statics outlive a test, so each test starts from cleared SDK state.
        resetProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        // Cleared after each test so that a GIF or carousel still marked running does not leak
        // into the next.
        NotificationJobIntentService.resetFlags();
        NotificationJobIntentService.isCarouselRunning = false;
        resetProcess();
        server.close();
    }

    /** What a new process starts with: no SDK singletons, no queued work. */
    public static void resetProcess() throws Exception {
        if (Utility.scheduledFuture != null) {
            // false lets a send already under way finish instead of interrupting it.
            Utility.scheduledFuture.cancel(false);
            Utility.scheduledFuture = null;
        }
        for (String name : new String[]{"qg", "inApp", "userId"}) {
            set(QG.class, name, null);
        }
        for (String name : new String[]{"instance", "campaigns"}) {
            set(InAppManager.class, name, null);
        }
        set(InAppManager.class, "firstStart", true);
        InAppManager.fcmTokenRegistered = false;
        InAppManager.shownNotificationIds.clear();
        for (String name : new String[]{"notificationList", "dynamicMessage", "gifNotifications", "firstFrameBitmap", "gifDecoder", "frameDelays"}) {
            set(NotificationJobIntentService.class, name, null);
        }
        JobWorkRunner.clear();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // Static fields only: Field.set ignores the object for a static field, and an instance
        // field with a null object throws.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the queued jobs, and the jobs they queue, idling the main looper between them. */
    void runJobs() throws Exception {
        // Idle first so that work posted to the main looper, which may queue jobs, is seen. The
        // loop ends on a pass that runs no job.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (JobWorkRunner.runAll() > 0);
        // Delivers what the last jobs posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock time, not Robolectric's clock. The 20 ms sleeps let background threads
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Sends what QG has batched, again after each answer (the 15 s timer may send too), until the
     * ingest stand-in's data meets the condition.
     */
    void upload(Callable<Boolean> until) throws Exception {
        await(() -> {
            QG.getInstance(app).flush();
            return until.call();
        });
    }

    /** The names of the events the ingest stand-in received, in order. */
    List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.events()) {
            names.add(event.optString("eventName"));
        }
        return names;
    }

    /** The parameters of the first event received with this name. */
    JSONObject parameters(String name) throws Exception {
        // indexOf gives -1 for a name not received, and get(-1) then throws. Call it after upload
        // has waited for the event.
        return server.events().get(eventNames().indexOf(name)).getJSONObject("parameters");
    }

    /** A pushed message of the SDK: source QG, with id, type, title and text. */
    static JSONObject push(int id, String type, String title) throws Exception {
        return new JSONObject().put("source", "QG").put("notificationId", id).put("type", type)
                .put("title", title).put("message", "text of " + title);
    }

    /** A small PNG (the notification icon's placeholder). */
    static byte[] png() throws Exception {
        // The path is relative to the working directory, so tests must run from the module root.
        return Files.readAllBytes(Paths.get("src/main/res/drawable/qg_notification_icon.png"));
    }

    NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification the SDK shows, or null. */
    Notification shown() {
        // The SDK shows every message under one id, so only the latest is visible.
        return shadowOf(notificationManager()).getNotification(NotificationRenderer.NOTIFICATION_ID);
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Delivers a pushed data message the way FCM starts the listener service, then runs the jobs. */
    void deliver(JSONObject message) throws Throwable {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender1").putExtra("message", message.toString());
        Robolectric.buildService(QGFcmListenerService.class, intent).create().startCommand(0, 1);
        runJobs();
    }
}
