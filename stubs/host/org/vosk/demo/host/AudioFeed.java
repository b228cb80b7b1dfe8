// Host part, not app code: the device's microphone and the other apps' playback under Robolectric.
// Every AudioRecord reads a PCM16 16 kHz mono sound file, looped, at the pace of real audio.
package org.vosk.demo.host;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.shadows.ShadowAudioRecord;

public final class AudioFeed {
    private static final int BYTES_PER_SECOND = 16000 * 2;

    private AudioFeed() {
    }

    /** Feeds every AudioRecord made from now on with the sound file beside this class. */
    public static void install() throws IOException {
        byte[] pcm;
        try (InputStream in = AudioFeed.class.getResourceAsStream("/speech.pcm")) {
            pcm = in.readAllBytes();
        }
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Sleeps for as long as the chunk plays. Robolectric's clock stands still here,
                // so the pace is kept per read.
                try {
                    Thread.sleep(sizeInBytes * 1000L / BYTES_PER_SECOND);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = pcm[(int) ((position + i) % pcm.length)];
                }
                position += sizeInBytes;
                return sizeInBytes;
            }
        });
    }
}
