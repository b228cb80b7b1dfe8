// Host part, not app code: the system's side of playback capture under Robolectric. Android's audio
// service registers the audio policy that AudioRecord.Builder makes for an
// AudioPlaybackCaptureConfiguration; Robolectric has no such service, so this shadow registers it.
// Given to the host session and the inner-audio test with @Config(shadows = PlaybackCapture.class).
package org.vosk.demo.host;

import static android.os.Build.VERSION_CODES.Q;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class PlaybackCapture extends ShadowAudioManager {
    @Implementation(minSdk = Q)
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("playback-capture-" + System.identityHashCode(policy));
        return AudioManager.SUCCESS;
    }
}
