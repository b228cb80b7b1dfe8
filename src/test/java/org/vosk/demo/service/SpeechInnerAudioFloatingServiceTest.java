/*
 * Checks SpeechInnerAudioFloatingService with PlaybackCapture as a shadow and a granted projection
 * result from ScreenCapture. The first test starts the service with the consent under
 * "projection_data" and checks that it runs as a media-projection foreground service recording
 * from REMOTE_SUBMIX. It also checks that a second start releases the old recognizer's recorder,
 * that subtitles arrive, that a two-finger move resizes, and that the close button stops the
 * service. The second test calls truncateByPunctuation directly.
 */
package org.vosk.demo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vosk.demo.TestSupport.await;
import static org.vosk.demo.TestSupport.touch;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.demo.R;
import org.vosk.demo.TestSupport;
import org.vosk.demo.host.AudioFeed;
import org.vosk.demo.host.PlaybackCapture;
import org.vosk.demo.host.ScreenCapture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackCapture.class)
public class SpeechInnerAudioFloatingServiceTest {
    @BeforeClass
    public static void stubs() throws Exception {
        TestSupport.startStubs();
        AudioFeed.install();
    }

    @Test
    public void theConsentsProjectionCapturesPlaybackForTheInnerWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.watchAd();

        Intent start = new Intent(app, SpeechInnerAudioFloatingService.class)
                .putExtra("projection_data", ScreenCapture.grantedResult());
        ServiceController<SpeechInnerAudioFloatingService> controller =
                Robolectric.buildService(SpeechInnerAudioFloatingService.class, start).create().startCommand(0, 1);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                controller.get().getForegroundServiceType());
        // Private fields are read by name through reflection, so renaming saucWebSocketDemo or
        // audioRecord breaks this test.
        Object recognizer = ReflectionHelpers.getField(controller.get(), "saucWebSocketDemo");
        AudioRecord recorder = ReflectionHelpers.getField(recognizer, "audioRecord");
        assertEquals(MediaRecorder.AudioSource.REMOTE_SUBMIX, recorder.getAudioSource());
        // A second start replaces the recognizer, whose recorder is released.
        controller.startCommand(0, 2);
        // The old recognizer is kept in a local, so its recorder field can still be checked after
        // the second start replaces it.
        assertNull(ReflectionHelpers.getField(recognizer, "audioRecord"));
        View window = TestSupport.overlay(app);
        TextView english = window.findViewById(R.id.text_english);
        TextView chinese = window.findViewById(R.id.text_chinese);
        await(20, () -> english.getText().toString().startsWith("heard ")
                && chinese.getText().toString().startsWith("听到"));

        // Two fingers resize by their average movement.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        View layout = window.findViewById(R.id.float_layout);
        int y = chinese.getTop(); // a touch on the English text toggles the close button instead
        // The size is read before the gesture because the expected size is relative to it.
        int width = window.getWidth();
        int height = window.getHeight();
        touch(layout, MotionEvent.ACTION_DOWN, 100, y);
        touch(layout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, y, 200, y);
        // Both fingers move by (+100, +50), so the average is (+100, +50). That is added to the
        // size and clamped to 300-2000 by 100-1000; a width of 800, for example, becomes 900.
        touch(layout, MotionEvent.ACTION_MOVE, 200, y + 50, 300, y + 50);
        assertEquals(Math.max(300, Math.min(width + 100, 2000)), params.width);
        assertEquals(Math.max(100, Math.min(height + 50, 1000)), params.height);

        View close = window.findViewById(R.id.close_btn);
        // The close button is hidden until the English line is clicked, so this click shows it
        // first.
        english.performClick();
        close.performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void chineseLineKeepsItsLastThreeClauses() {
        SpeechInnerAudioFloatingService service = new SpeechInnerAudioFloatingService();
        // "a,b,c。d" has three marks and stays whole. "a,b,c,d。e" has four and is cut at the third
        // mark from the end, the comma after b, which stays at the front. Full-width commas and 。
        // count as marks too, and null gives null.
        assertEquals("a,b,c。d", service.truncateByPunctuation("a,b,c。d"));
        assertEquals(",c,d。e", service.truncateByPunctuation("a,b,c,d。e"));
        assertEquals("一，二，三，四", service.truncateByPunctuation("一，二，三，四"));
        assertNull(service.truncateByPunctuation(null));
    }
}
