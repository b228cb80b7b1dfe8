/*
 * Drives SpeechFloatingService inside Robolectric with the microphone permission granted,
 * AudioFeed supplying audio, and an ad watched so minutes remain. The first test waits for both
 * subtitle lines, then sends raw touches to check dragging, two-finger resizing with its limits,
 * the close-button toggle and self-stop. The second follows the heard-seconds figure across the
 * reconnect after a minute and until the message shown once GlobalDataStore is marked expired. The
 * third checks that a token the backend does not know ends in a recognition error.
 */
package org.vosk.demo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vosk.demo.TestSupport.await;
import static org.vosk.demo.TestSupport.touch;

import android.Manifest;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.vosk.demo.R;
import org.vosk.demo.TestSupport;
import org.vosk.demo.host.AudioFeed;
import org.vosk.demo.utils.GlobalDataStore;

@RunWith(RobolectricTestRunner.class)
public class SpeechFloatingServiceTest {
    @BeforeClass
    public static void stubs() throws Exception {
        TestSupport.startStubs();
        AudioFeed.install();
    }

    @Test
    public void subtitlesShowWhatTheServiceHeardAndTheCloseButtonStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.watchAd();

        // Only create() runs and no start command is sent, yet the overlay is read right after, so
        // the window exists after create alone.
        ServiceController<SpeechFloatingService> controller = Robolectric.buildService(SpeechFloatingService.class).create();
        View window = TestSupport.overlay(app);
        TextView english = window.findViewById(R.id.text_english);
        TextView chinese = window.findViewById(R.id.text_chinese);
        View close = window.findViewById(R.id.close_btn);
        // The English line must report seconds of audio and a dBFS level, and (?s) lets more lines
        // follow. Twenty seconds covers connecting and the first result.
        await(20, () -> english.getText().toString().matches("(?s)heard [0-9.]+ s of audio at -?\\d+ dBFS.*")
                && chinese.getText().toString().startsWith("听到"));

        // One finger drags; two fingers resize by their spread, within 600-2000 x 200-600.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        View layout = window.findViewById(R.id.float_layout);
        int y = chinese.getTop(); // a touch on the English text toggles the close button instead
        touch(layout, MotionEvent.ACTION_DOWN, 100, y);
        touch(layout, MotionEvent.ACTION_MOVE, 150, y + 30);
        // The window moves by the finger's delta of (+50, +30), so it began at x 0, y 100.
        assertEquals(50, params.x);
        assertEquals(130, params.y);
        touch(layout, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, y, 200, y);
        touch(layout, MotionEvent.ACTION_MOVE, 100, y, 400, y);
        // The spread grows from 100 to 300 pixels, and the resulting size is clamped at the 2000 x
        // 600 maximum.
        assertEquals(2000, params.width);
        assertEquals(600, params.height);
        touch(layout, MotionEvent.ACTION_MOVE, 100, y, 101, y);
        // A 1-pixel spread shrinks the size below the range, so both sides clamp to the 600 x 200
        // minimum.
        assertEquals(600, params.width);
        assertEquals(200, params.height);
        touch(layout, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, y, 101, y);
        // After the second finger lifts, a one-finger move no longer resizes, so the width stays
        // at 600.
        touch(layout, MotionEvent.ACTION_MOVE, 100, y, 400, y);
        assertEquals(600, params.width);

        assertEquals(View.GONE, close.getVisibility());
        // Each click on the English line toggles the close button. The third click below shows it
        // again, so the close click lands on a visible button.
        english.performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        english.performClick();
        assertEquals(View.GONE, close.getVisibility());
        english.performClick();
        close.performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /**
     * Returns -1 while the line does not match, so awaits that need a value of 0 or more keep
     * waiting until text arrives.
     */
    private static double heardSeconds(TextView english) {
        Matcher m = Pattern.compile("heard ([0-9.]+) s").matcher(english.getText());
        return m.find() ? Double.parseDouble(m.group(1)) : -1;
    }

    @Test
    public void reconnectsEveryMinuteAndSaysSoOnceTheTimeIsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.watchAd();
        ServiceController<SpeechFloatingService> controller = Robolectric.buildService(SpeechFloatingService.class).create();
        TextView english = TestSupport.overlay(app).findViewById(R.id.text_english);
        await(20, () -> heardSeconds(english) >= 2);

        // A new task after the minute counts the audio from its own start.
        await(70, () -> heardSeconds(english) >= 0 && heardSeconds(english) < 1);
        await(10, () -> heardSeconds(english) >= 1);

        // The flag is set by hand instead of using up the minutes. Within the next minute's
        // reconnect, the English line should start with the time-up text.
        GlobalDataStore.getInstance().setExpired(true);
        await(70, () -> english.getText().toString().startsWith("时间已经用完，请返回获取"));
        controller.destroy();
    }

    @Test
    public void aRefusedKeyEndsInARecognitionError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A token the backend does not know is set here with no ad watched, and the wait allows up
        // to 40 s for the error text.
        GlobalDataStore.getInstance().setToken("not-a-device-token");
        ServiceController<SpeechFloatingService> controller = Robolectric.buildService(SpeechFloatingService.class).create();
        TextView chinese = TestSupport.overlay(RuntimeEnvironment.getApplication()).findViewById(R.id.text_chinese);
        await(40, () -> chinese.getText().toString().contains("识别错误"));
        controller.destroy();
    }
}
