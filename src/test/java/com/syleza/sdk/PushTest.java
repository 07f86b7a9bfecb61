/*
 * Tests how pushed messages become notifications. It covers basic messages with a fetched image,
 * carousels with a Next button, dynamic templates with screens and images, and timed dynamic and
 * GIF animations that stop when swiped away. It also covers a gif-type message with Play and
 * Pause, a second animation replacing the first, failed image fetches, duplicate suppression and
 * display that depends on the network type. Messages go through deliver, which starts the FCM
 * listener service and runs the queued jobs; the helpers here set the active network and build PNG
 * and GIF bytes and the compressed dynamic template. Animated cases move on in real time, so they
 * poll with await or sleep instead of relying on runJobs alone.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PushTest extends SdkTestBase {

    void network(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the connected network the connectivity manager reports, so later deliveries and
        // getNetworkType see this type and subtype.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    static Bitmap picture(Notification notification) {
        // Gives null when the notification has no big picture, which tests use to check that a
        // message was shown as text only.
        return notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
    }

    /** Two 1x1 frames, red then green, 1 s each. */
    static byte[] gif() {
        int[] bytes = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 255, 0, 0, 0, 255, 0,
                0x21, 0xF9, 4, 0, 100, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
                0x21, 0xF9, 4, 0, 100, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0, 0x3B};
        // The table uses int literals so values above 127 can be written plainly; the cast to byte
        // keeps each value's low eight bits.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return data;
    }

    @Test
    public void pushedBasicMessageWithImageIsShown() throws Throwable {
        QG.initializeSdk(app, "app1");
        server.putFile("big.png", png());
        // the image's first answer is a 503: the fetch asks again
        server.failNext("big.png");
        // The image is served from the server's file URL, so a picture on the notification shows
        // the fetch after the failure succeeded.
        deliver(push(31, "basic", "Hello").put("bigImageUrl", server.fileUrl("big.png")));
        assertEquals("Hello", title(shown()));
        assertNotNull(picture(shown()));
        upload(() -> eventNames().contains("notification_received"));
        // The received event carries the message's notificationId.
        assertEquals(31, parameters("notification_received").getInt("notificationId"));
    }

    @Test
    public void carouselShowsFirstCardAndNextButtonBrowses() throws Throwable {
        QG.initializeSdk(app, "app1");
        JSONArray cards = new JSONArray().put(new JSONObject().put("title", "A"))
                .put(new JSONObject().put("title", "B")).put(new JSONObject().put("title", "C"));
        deliver(push(32, "carousel", "Cards").put("carousel", cards));
        assertEquals("A", title(shown()));

        // Index 1 is the Next button; sending its intent and draining the looper and jobs must
        // show the second card.
        Notification.Action next = shown().actions[1];
        assertEquals("Next", next.title.toString());
        next.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
        assertEquals("B", title(shown()));
    }

    /** A one-pixel-high PNG of the given width. */
    static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-row image of width N gives a picture whose getWidth is N, which lets the dynamic
        // test tell a.png (2) from b.png (3).
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The template as a dynamic push carries it: gzip'd, then URL-safe Base64. */
    static String dynamic(JSONObject template) throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(gzipped);
        gzip.write(template.toString().getBytes("UTF-8"));
        gzip.close();
        // URL_SAFE writes - and _ instead of + and /; without NO_WRAP the output also has line
        // breaks and padding.
        return Base64.encodeToString(gzipped.toByteArray(), Base64.URL_SAFE);
    }

    @Test
    public void dynamicPushShowsItsScreensImagesAndChangesScreen() throws Throwable {
        QG.initializeSdk(app, "app1");
        server.putFile("a.png", png(2));
        server.putFile("b.png", png(3));
        // a key of multibyte characters, longer than the decoder's 32-byte reads
        String key = "\u753b\u50cf".repeat(30);
        // In this template v1's key maps to url_u1 and u1 holds a.png's URL, while v2 goes through
        // k2 and u2 to b.png.
        JSONObject template = new JSONObject().put("screens", new JSONArray().put("s1").put("s2"))
                .put("views", new JSONObject().put("v1", "i_0_0_10_10_f_0_0_" + key).put("v2", "i_0_0_10_10_f_0_0_k2"))
                .put("values", new JSONObject().put(key, "url_u1").put("u1", server.fileUrl("a.png"))
                        .put("k2", "url_u2").put("u2", server.fileUrl("b.png")));
        // The button's deep link asks for position 1, which the test expects to switch to the
        // second screen, s2, showing b.png.
        JSONArray actions = new JSONArray().put(new JSONObject().put("actionId", "s2").put("text", "Screen 2")
                .put("deepLink", "notify://change?pos=1"));
        deliver(push(41, "dynamic", "Screens").put("actions", actions)
                .put("dynamic", dynamic(template)));
        // Width 2 means the first screen shows a.png.
        assertEquals(2, picture(shown()).getWidth());

        shown().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
        // Width 3 means the second screen is now shown, with b.png.
        assertEquals(3, picture(shown()).getWidth());
    }

    @Test
    public void timedDynamicPushSwipedAwayStaysAway() throws Throwable {
        QG.initializeSdk(app, "app1");
        server.putFile("a.png", png(2));
        JSONObject template = new JSONObject().put("screens", new JSONArray().put("s1").put("s2"))
                .put("views", new JSONObject().put("v1", "i_0_0_10_10_f_0_0_k1").put("v2", "i_0_0_10_10_f_0_0_k1"))
                .put("values", new JSONObject().put("k1", "url_u1").put("u1", server.fileUrl("a.png")))
                .put("secondsToRun", 4).put("millisecondsToRefresh", 200);
        deliver(push(47, "dynamic", "Timed").put("dynamic", dynamic(template)));
        await(() -> shown() != null);
        shown().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
        // 600 ms spans three 200 ms refresh periods, long enough for a refresh still running to
        // post the notification again.
        Thread.sleep(600);
        assertNull(shown());
    }

    @Test
    public void gifAnimatesUntilSwipedAway() throws Throwable {
        QG.initializeSdk(app, "app1");
        server.putFile("anim.gif", gif());
        deliver(push(33, "basic", "Animated").put("bigImageUrl", server.fileUrl("anim.gif")));
        await(() -> shown() != null && picture(shown()) != null);
        // The shown picture is the first, red frame, while the decoder's current frame has already
        // moved to the green one.
        assertEquals(0xFFFF0000, picture(shown()).getPixel(0, 0));
        assertEquals(2, NotificationJobIntentService.gifDecoder.getFrameCount());
        // frameDelays is read in milliseconds: the second frame's delay is 1000.
        assertEquals(1000, (int) NotificationJobIntentService.frameDelays.get(1));
        assertEquals(0xFF00FF00, NotificationJobIntentService.gifDecoder.getFrame().getPixel(0, 0));
        assertTrue(NotificationJobIntentService.isGifRunning);

        shown().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
        assertFalse(NotificationJobIntentService.isGifRunning);
        assertNull(shown());
        // Swiping away must also clear the GIF message stored under gifMessageKey.
        assertEquals("", Utility.getStringOrEmpty(app, QgConstants.gifMessageKey));

        // a later message without an image shows none of the GIF's frames
        deliver(push(43, "basic", "Plain"));
        assertNull(picture(shown()));
    }

    static String firstButton(Notification notification) {
        // Gives null when nothing is shown, so await can poll it without a null check.
        return notification == null ? null : notification.actions[0].title.toString();
    }

    @Test
    public void gifMessagePlaysWhenTappedAndReturnsToItsStill() throws Throwable {
        QG.initializeSdk(app, "app1");
        server.putFile("frame.png", png());
        JSONArray frames = new JSONArray().put(server.fileUrl("frame.png")).put(server.fileUrl("frame.png"));
        deliver(push(38, "gif", "Gif").put("gif", new JSONObject().put("images", frames)
                .put("secondsToRun", 1).put("millisecondsToRefresh", 500)));
        // Before playing, the first button offers Play.
        assertEquals("Play", firstButton(shown()));

        shown().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
        // While playing, the button reads Pause; after secondsToRun of 1 s it must return to Play,
        // and the next poll also runs queued jobs on each pass.
        await(() -> "Pause".equals(firstButton(shown())));
        await(() -> {
            runJobs();
            return "Play".equals(firstButton(shown()));
        });
        // Playing and stopping each log an event, qg_gif_played and qg_gif_paused.
        upload(() -> eventNames().contains("qg_gif_paused"));
        assertTrue(eventNames().contains("qg_gif_played"));
    }

    @Test
    public void aSecondAnimationReplacesTheFirst() throws Throwable {
        QG.initializeSdk(app, "app1");
        server.putFile("frame.png", png());
        JSONArray frames = new JSONArray().put(server.fileUrl("frame.png"));
        deliver(push(44, "animation", "First").put("animation", new JSONObject().put("images", frames)
                .put("secondsToRun", 20).put("millisecondsToRefresh", 500)));
        // The first animation would run for 20 s; the second, delivered while it runs, must take
        // over the notification within await's 10 s.
        deliver(push(45, "animation", "Second").put("animation", new JSONObject().put("images", frames)
                .put("secondsToRun", 1).put("millisecondsToRefresh", 500)));
        await(() -> shown() != null && "Second".equals(title(shown())));
    }

    @Test
    public void gifThatCannotBeFetchedShowsItsTextAndDoesNotStopTheService() throws Throwable {
        QG.initializeSdk(app, "app1");
        // This file was never put on the server, so the image fetch fails, and the message must
        // still show its title.
        deliver(push(39, "basic", "Missing").put("bigImageUrl", server.fileUrl("missing.gif")));
        assertEquals("Missing", title(shown()));
        // The next delivery being shown proves that the listener and job service still work after
        // the failure.
        deliver(push(40, "basic", "Next"));
        assertEquals("Next", title(shown()));
    }

    @Test
    public void duplicatePushesAreShownOnce() throws Throwable {
        QG.initializeSdk(app, "app1");
        // The first copy is shown and then cleared by cancelAll, so a repeat would be visible; the
        // same id with the same rno must be suppressed, and a new rno of 2 must be shown.
        deliver(push(34, "basic", "Once").put("rno", 1));
        notificationManager().cancelAll();
        deliver(push(34, "basic", "Once").put("rno", 1));
        assertNull(shown());
        deliver(push(34, "basic", "Resent").put("rno", 2));
        assertEquals("Resent", title(shown()));
    }

    @Test
    public void networkTypeDecidesWhetherAndHowAPushShows() throws Throwable {
        QG.initializeSdk(app, "app1");
        server.putFile("big.png", png());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // An EDGE mobile network is reported as "2G".
        assertEquals("2G", ContextUtils.getNetworkType(app));
        // A message that needs 4g is not shown on 2G, unless showTextOnly is set, in which case it
        // is shown without its image.
        deliver(push(35, "basic", "Needs 4g").put("networkType", "4g"));
        assertNull(shown());
        deliver(push(36, "basic", "Text only").put("networkType", "4g").put("showTextOnly", true)
                .put("bigImageUrl", server.fileUrl("big.png")));
        assertEquals("Text only", title(shown()));
        assertNull(picture(shown()));

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // On LTE a message asking for 3g is shown with its image, so a network faster than the one
        // asked for meets the requirement.
        deliver(push(37, "basic", "On 4g").put("networkType", "3g").put("bigImageUrl", server.fileUrl("big.png")));
        assertNotNull(picture(shown()));

        network(ConnectivityManager.TYPE_WIFI, 0);
        // A Wi-Fi network is reported in the user details.
        assertTrue(Utility.getUserDetails(app).getBoolean("wifi"));
        upload(() -> eventNames().contains("qg_exception"));
        // The qg_exception event carries networkType 2G, the type active during the first
        // deliveries, not the Wi-Fi that is current now.
        assertEquals("2G", parameters("qg_exception").getString("networkType"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, getNetworkType returns null.
        assertNull(ContextUtils.getNetworkType(app));
    }
}
