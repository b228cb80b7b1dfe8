/*
 * Launches the app's four features. On creation it asks for the microphone permission and, when
 * the app may not draw over other apps, opens the system overlay settings page for this package.
 * It then starts a KeyFetchScheduler that runs until onDestroy stops it. Three buttons start a
 * foreground service or the reward activity directly. The inner-audio button only asks the system
 * for screen-capture consent, and onActivityResult starts the inner-audio service once a granted
 * result comes back.
 */
package org.vosk.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.vosk.demo.service.RewardVideoActivity;
import org.vosk.demo.service.SpeechFloatingService;
import org.vosk.demo.service.SpeechInnerAudioFloatingService;
import org.vosk.demo.service.SpeechToTranslateService;
import org.vosk.demo.task.KeyFetchScheduler;

/** The launcher: asks for the permissions the windows need and starts each of them. */
public class MainActivity extends Activity {
    private static final int REQUEST_RECORD_AUDIO = 1;
    /**
     * Request code that onActivityResult matches to tell the screen-capture consent reply apart
     * from any other result.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 2;
    private KeyFetchScheduler keyFetchScheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, and the buttons below are wired regardless of the
            // answer.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        if (!Settings.canDrawOverlays(this)) {
            // The page opens on top of this activity, and onCreate carries on without waiting for
            // the user's choice.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }

        // A new scheduler is made on each onCreate, and the matching onDestroy stops it, so each
        // start pairs with one stop.
        keyFetchScheduler = new KeyFetchScheduler(this);
        keyFetchScheduler.start();

        findViewById(R.id.btn_mic).setOnClickListener(v ->
                startForegroundService(new Intent(this, SpeechFloatingService.class)));
        findViewById(R.id.btn_inner).setOnClickListener(v -> {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The inner-audio service needs MediaProjection consent first, so this button only
            // opens the system consent screen.
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        });
        findViewById(R.id.btn_interpret).setOnClickListener(v ->
                startForegroundService(new Intent(this, SpeechToTranslateService.class)));
        findViewById(R.id.btn_ad).setOnClickListener(v ->
                startActivity(new Intent(this, RewardVideoActivity.class)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied or cancelled consent returns a code other than RESULT_OK, and then nothing
        // starts.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, SpeechInnerAudioFloatingService.class);
            // The whole consent result Intent travels under the "projection_data" key.
            intent.putExtra("projection_data", data);
            startForegroundService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The field is set in onCreate, which always runs before onDestroy, so it is not null
        // here.
        keyFetchScheduler.stop();
        super.onDestroy();
    }
}
