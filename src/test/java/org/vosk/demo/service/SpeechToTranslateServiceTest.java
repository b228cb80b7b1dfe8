/*
 * Runs SpeechToTranslateService under Robolectric against stubs that both tests share, so each
 * test records the speech stub's byte count as a baseline and checks growth from it. The first
 * test grants the microphone permission and watches an ad. It then expects microphone audio to
 * reach the speech stub, translated audio to reach an AudioTrack, and the session language to be
 * "zh". The second test marks the account expired and checks the overlay's message, its
 * slide-aside and touch behaviour, and the close button. It also checks that no audio was sent.
 */
package org.vosk.demo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vosk.demo.TestSupport.await;
import static org.vosk.demo.TestSupport.speech;
import static org.vosk.demo.TestSupport.touch;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.vosk.demo.R;
import org.vosk.demo.TestSupport;
import org.vosk.demo.host.AudioFeed;
import org.vosk.demo.utils.GlobalDataStore;

@RunWith(RobolectricTestRunner.class)
public class SpeechToTranslateServiceTest {
    /**
     * The stubs start once for both tests, and AudioFeed makes every later AudioRecord read the
     * looped speech file at real-time pace.
     */
    @BeforeClass
    public static void stubs() throws Exception {
        TestSupport.startStubs();
        AudioFeed.install();
    }

    @Test
    public void interpretationStreamsTheMicrophoneAndPlaysTheTranslation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.watchAd();
        AtomicInteger played = new AtomicInteger();
        // The listener is registered on the shadow class, so it sees bytes written by any
        // AudioTrack, including the one the service creates.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        // The speech stub keeps counting across tests, so only growth above this value shows that
        // this service streamed audio.
        int heard = speech.audioBytes();

        ServiceController<SpeechToTranslateService> controller = Robolectric.buildService(SpeechToTranslateService.class).create();
        // Creating the service is all it takes; both the upload and the playback must start
        // without any further call.
        await(20, () -> speech.audioBytes() > heard && played.get() > 0);
        assertEquals("zh", speech.lastSessionLanguage());

        // Each translation counts as activity and brings the window back from its side.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) TestSupport.overlay(app).getLayoutParams();
        // Three seconds on the main looper's fake clock is the idle time after which the window
        // slides aside, as the second test shows. A translation arriving must have brought the
        // window back to x = 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(5, () -> params.x == 100);
        controller.destroy();
        // Text still in flight when the window closes moves no removed window.
        controller.get().onTextReceived("late");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void anExpiredAccountSaysSoAndNothingConnects() throws Exception {
        // The flag is set in the shared singleton before creation, so the service starts in the
        // expired state.
        GlobalDataStore.getInstance().setExpired(true);
        int heard = speech.audioBytes();
        ServiceController<SpeechToTranslateService> controller = Robolectric.buildService(SpeechToTranslateService.class).create();
        View window = TestSupport.overlay(RuntimeEnvironment.getApplication());
        TextView content = window.findViewById(R.id.text_content);
        assertEquals("时长用完，\n请先看个广告获取时长", content.getText().toString());

        // With nothing going on, the window slides aside after 3 s; a touch brings it back.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        View layout = window.findViewById(R.id.float_layout);
        View close = window.findViewById(R.id.close_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // For example, a width of 300 gives x = -250, so 50 pixels of the window stay visible.
        assertEquals(-params.width + 50, params.x);
        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        // The DOWN event alone restores x to 100, before any UP arrives.
        assertEquals(100, params.x);
        touch(layout, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, close.getVisibility());
        // A drag from the side starts where the window comes back to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 30, 20);
        // The DOWN restores x = 100 first, so the drag by (20, 10) starts there. x goes from 100
        // to 120, and y goes to 110 from 100, rather than moving from the slid-aside x.
        assertEquals(120, params.x);
        assertEquals(110, params.y);
        touch(layout, MotionEvent.ACTION_UP, 30, 20);
        close.performClick();
        // The close button's click must end in stopSelf on the service.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        Thread.sleep(500);
        // Half a second of real time without new bytes above the baseline shows that the expired
        // service never streamed audio.
        assertEquals(heard, speech.audioBytes());
        controller.destroy();
    }
}
