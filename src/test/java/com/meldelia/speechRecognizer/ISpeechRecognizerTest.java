/*
 * Exercises ISpeechRecognizer against Robolectric's speech recognizer shadow. setUp opens a
 * session whose events go to Lua function 7, and tests fire recognizer callbacks, then read the
 * JSON each event delivers to Lua after idling the main looper. The tests also check the Lua
 * function's reference count, which stays at 1 while a session is open and drops to 0 when a
 * result, error, cancel or destroy ends it. The final-result path runs through a shadow AMR-NB
 * encoder and media player that turn recorded PCM into an AMR file whose duration is reported to
 * Lua. The last test covers SampleRateChanger on its own.
 */
package com.meldelia.speechRecognizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ISpeechRecognizerTest {

    /**
     * Lua function id for the session setUp opens; second sessions use LUA + 1 and LUA + 2 so each
     * callback's reference count can be told apart.
     */
    private static final int LUA = 7;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ShadowSpeechRecognizer recognizer;
    private String amrPath;
    private String pcmPath;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        Cocos2dxLuaJavaBridge.reset();
        // initialize must run before getLatestSpeechRecognizer, which returns the most recently
        // created recognizer; startListening then opens the session each test begins with.
        ISpeechRecognizer.initialize();
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Both paths sit in the per-test temporary folder, and neither file exists until a test
        // writes one.
        amrPath = new File(dir.getRoot(), "talk.amr").getPath();
        pcmPath = new File(dir.getRoot(), "talk.pcm").getPath();
        ISpeechRecognizer.startListening(amrPath, pcmPath, LUA);
    }

    /**
     * Packs results under RESULTS_RECOGNITION the way the recognizer hands them over; Lua later
     * receives the list's toString, e.g. [hello, hallo].
     */
    private static Bundle nbest(String... results) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(results)));
        return bundle;
    }

    private static List<JSONObject> luaCalls() throws Exception {
        // Events reach Lua through posted main-looper work, so without idling the latest ones
        // could be missing; getCalls holds every call so far, so later reads include earlier
        // events.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> calls = new ArrayList<JSONObject>();
        for (String call : Cocos2dxLuaJavaBridge.getCalls(LUA)) {
            calls.add(new JSONObject(call));
        }
        return calls;
    }

    @Test
    public void startListeningStartsTheRecognizerAndSendsEventsToLua() throws Exception {
        // startListening puts the PCM output path, a sample rate of 8000 and the input vad mode
        // into the recognizer intent.
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals(pcmPath, intent.getStringExtra("outfile"));
        assertEquals(8000, intent.getIntExtra("sample", 0));
        assertEquals("input", intent.getStringExtra("vad"));

        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnRmsChanged(-3.5f);
        recognizer.triggerOnPartialResults(nbest("hello", "hallo"));
        recognizer.triggerOnEndOfSpeech();

        // Four events arrive in the order they were fired; the rms value arrives as the string
        // -3.5.
        List<JSONObject> calls = luaCalls();
        assertEquals(4, calls.size());
        assertEquals("readyForSpeech", calls.get(0).getString("event"));
        assertEquals("rmsChanged", calls.get(1).getString("event"));
        assertEquals("-3.5", calls.get(1).getString("rmsdB"));
        assertEquals("partialResult", calls.get(2).getString("event"));
        assertEquals("[hello, hallo]", calls.get(2).getString("resultString"));
        assertEquals("endOfSpeect", calls.get(3).getString("event"));
        // None of these events ends the session, so the Lua function is still referenced.
        assertEquals(1, Cocos2dxLuaJavaBridge.getReferenceCount(LUA));
    }

    @Test
    public void finalResultTurnsThePcmIntoAmrAndFinishesInLua() throws Exception {
        // The device's AMR-NB encoder: one 32-byte 12.2 kbit/s frame (header byte 0x3C) per 20 ms of PCM.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, new ShadowMediaCodec.CodecConfig(320, 32,
                (in, out) -> {
                    // Each call takes 31 of the 320 input bytes after the header byte, so a
                    // frame's body repeats the value its input block was filled with.
                    if (in.hasRemaining()) {
                        byte[] speech = new byte[31];
                        in.get(speech);
                        out.put((byte) 0x3C).put(speech);
                    }
                }));
        // Duration from the AMR file's size: drop the 6-byte header and count 32-byte frames at 20
        // ms each, so 4006 bytes give (4006 - 6) / 32 * 20 = 2500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo((int) (new File(amrPath).length() - 6) / 32 * 20, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Keeps each created player so the test can check that the one used to measure the file
        // was released.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // 40000 bytes: 16-bit samples at 8000 per second for 2.5 s, which is 125 input blocks of
        // 320 bytes.
        byte[] pcm = new byte[2 * 8000 * 5 / 2];
        for (int i = 0; i < pcm.length; i++) {
            // Every byte of block n holds n, so each encoded frame shows which block it came from.
            pcm[i] = (byte) (i / 320);
        }
        try (FileOutputStream out = new FileOutputStream(pcmPath)) {
            out.write(pcm);
        }

        // The final results lead to the AMR file being written, the PCM file being deleted and the
        // finish event being sent.
        recognizer.triggerOnResults(nbest("hello"));

        assertFalse(new File(pcmPath).exists());
        byte[] amr = Files.readAllBytes(new File(amrPath).toPath());
        // 125 frames of 32 bytes after the 6-byte #!AMR header: 6 + 4000 = 4006.
        assertEquals(6 + 125 * 32, amr.length);
        assertArrayEquals("#!AMR\n".getBytes("US-ASCII"), Arrays.copyOf(amr, 6));
        // The last frame, at offset 6 + 124 * 32, starts with the header byte, followed by block
        // index 124.
        assertEquals(0x3C, amr[6 + 124 * 32]);
        assertEquals(124, amr[6 + 124 * 32 + 1]);
        JSONObject finish = luaCalls().get(0);
        assertEquals("finish", finish.getString("event"));
        assertEquals("[hello]", finish.getString("resultString"));
        assertEquals(amrPath, finish.getString("filePath"));
        // The 2500 ms duration is reported as 2, so the fraction of a second is dropped.
        assertEquals(2, finish.getInt("speechTime"));
        // finish ends the session and releases the Lua function.
        assertEquals(0, Cocos2dxLuaJavaBridge.getReferenceCount(LUA));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void finalResultWithoutARecordingFinishesWithoutAFile() throws Exception {
        // No PCM file was written, so no AMR file is made and finish has no filePath.
        recognizer.triggerOnResults(nbest("hi"));

        assertFalse(new File(amrPath).exists());
        JSONObject finish = luaCalls().get(0);
        assertEquals("[hi]", finish.getString("resultString"));
        assertFalse(finish.has("filePath"));
    }

    @Test
    public void errorGoesToLuaWithItsCodeAndEndsTheSession() throws Exception {
        // ERROR_NO_MATCH is 7, the code Lua gets as a string.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Delivers the error first, so the end-of-speech event fired next finds the session over
        // and sends nothing.
        luaCalls();
        recognizer.triggerOnEndOfSpeech();

        List<JSONObject> calls = luaCalls();
        assertEquals(1, calls.size());
        assertEquals("error", calls.get(0).getString("event"));
        assertEquals("7", calls.get(0).getString("error"));
        assertEquals("BaiduSdk", calls.get(0).getString("sdkName"));
        assertEquals(0, Cocos2dxLuaJavaBridge.getReferenceCount(LUA));
    }

    @Test
    public void aSessionStartedWhileErrorOrResultsAreOnTheirWayKeepsItsCallback() throws Exception {
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The new session starts before the error's posted delivery runs; after idling only the
        // old function is released, and LUA + 1 keeps its reference.
        ISpeechRecognizer.startListening(amrPath, pcmPath, LUA + 1);
        luaCalls();
        assertEquals(1, Cocos2dxLuaJavaBridge.getReferenceCount(LUA + 1));
        assertEquals(0, Cocos2dxLuaJavaBridge.getReferenceCount(LUA));

        recognizer.triggerOnResults(nbest("hi"));
        // The same goes for results: delivering them releases LUA + 1, not the LUA + 2 session
        // started after they fired.
        ISpeechRecognizer.startListening(amrPath, pcmPath, LUA + 2);
        luaCalls();
        assertEquals(0, Cocos2dxLuaJavaBridge.getReferenceCount(LUA + 1));
        recognizer.triggerOnEndOfSpeech();
        luaCalls();
        assertEquals(1, Cocos2dxLuaJavaBridge.getReferenceCount(LUA + 2));
        // End of speech now goes only to LUA + 2, as its one call, and that function stays
        // referenced.
        assertEquals(1, Cocos2dxLuaJavaBridge.getCalls(LUA + 2).size());
    }

    @Test
    public void stopKeepsTheSessionCancelAndDestroyEndIt() throws Exception {
        // stopListening leaves the session open: end of speech still reaches Lua and the function
        // stays referenced.
        ISpeechRecognizer.stopListening();
        recognizer.triggerOnEndOfSpeech();
        assertEquals("endOfSpeect", luaCalls().get(0).getString("event"));
        assertEquals(1, Cocos2dxLuaJavaBridge.getReferenceCount(LUA));

        // cancelListening releases the function at once, with no idling, and later events are not
        // delivered, so the call count stays at 1.
        ISpeechRecognizer.cancelListening();
        assertEquals(0, Cocos2dxLuaJavaBridge.getReferenceCount(LUA));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals(1, luaCalls().size());

        ISpeechRecognizer.startListening(amrPath, pcmPath, LUA + 1);
        // destory takes effect only once the main looper runs, destroying the recognizer and
        // releasing the open session's function.
        ISpeechRecognizer.destory();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recognizer.isDestroyed());
        assertEquals(0, Cocos2dxLuaJavaBridge.getReferenceCount(LUA + 1));
    }

    @Test
    public void changeSampleRateKeepsEverySecondSampleInPlace() throws Exception {
        // Six 16-bit little-endian samples, with values 0 to 5.
        byte[] samples = {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0};
        Files.write(new File(pcmPath).toPath(), samples);

        // Rewrites the file in place, keeping samples 1, 3 and 5; the second call, on a path with
        // no file, creates none.
        SampleRateChanger.changeSampleRate(pcmPath);
        SampleRateChanger.changeSampleRate(amrPath);

        assertArrayEquals(new byte[] {1, 0, 3, 0, 5, 0}, Files.readAllBytes(new File(pcmPath).toPath()));
        assertFalse(new File(amrPath).exists());
    }
}
