package org.vosk.demo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vosk.demo.TestSupport.await;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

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

        ServiceController<SpeechFloatingService> controller = Robolectric.buildService(SpeechFloatingService.class).create();
        View window = TestSupport.overlay(app);
        TextView english = window.findViewById(R.id.text_english);
        TextView chinese = window.findViewById(R.id.text_chinese);
        View close = window.findViewById(R.id.close_btn);
        await(20, () -> english.getText().toString().matches("(?s)heard [0-9.]+ s of audio at -?\\d+ dBFS.*")
                && chinese.getText().toString().startsWith("听到"));

        assertEquals(View.GONE, close.getVisibility());
        english.performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        english.performClick();
        assertEquals(View.GONE, close.getVisibility());
        english.performClick();
        close.performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void aRefusedKeyEndsInARecognitionError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GlobalDataStore.getInstance().setToken("not-a-device-token");
        ServiceController<SpeechFloatingService> controller = Robolectric.buildService(SpeechFloatingService.class).create();
        TextView chinese = TestSupport.overlay(RuntimeEnvironment.getApplication()).findViewById(R.id.text_chinese);
        await(40, () -> chinese.getText().toString().contains("识别错误"));
        controller.destroy();
    }
}
