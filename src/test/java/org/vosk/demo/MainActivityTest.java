/*
 * Robolectric check of MainActivity's startup and buttons. After setup it expects the microphone
 * permission request and the overlay settings Intent. It then clicks each button and reads the
 * next started service or activity from the shadow queue. The inner-audio button is driven with a
 * consent result, to show that the inner-audio service starts only through onActivityResult and
 * carries the result.
 */
package org.vosk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.vosk.demo.service.RewardVideoActivity;
import org.vosk.demo.service.SpeechFloatingService;
import org.vosk.demo.service.SpeechInnerAudioFloatingService;
import org.vosk.demo.service.SpeechToTranslateService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startAsksPermissionsAndEachButtonStartsItsPart() {
        // setup() runs create, start and resume, so the permission request and overlay Intent from
        // onCreate are already recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The overlay page is the first started activity in the queue, so it has to be taken off
        // before the ad button's Intent can be read next.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_mic).performClick();
        assertEquals(SpeechFloatingService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.btn_interpret).performClick();
        assertEquals(SpeechToTranslateService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.btn_ad).performClick();
        assertEquals(RewardVideoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_inner).performClick();
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertNotNull(consent);
        // Any non-null Intent with RESULT_OK passes the check in onActivityResult, so this plain
        // Intent is enough to reach the service start.
        Intent result = new Intent().putExtra("granted", true);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, result);
        Intent started = shadow.getNextStartedService();
        assertEquals(SpeechInnerAudioFloatingService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("projection_data"));

        // destroy runs onDestroy, which stops the KeyFetchScheduler started in onCreate.
        controller.destroy();
    }
}
