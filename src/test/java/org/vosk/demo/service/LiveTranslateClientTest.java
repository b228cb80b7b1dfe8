/*
 * Exercises LiveTranslateClient against the SpeechStub that TestSupport starts, with AudioFeed
 * installed once for the class. Each connected test first watches an ad so the device has minutes.
 * It then opens a client with the device token and waits until the stub has received audio. The
 * tests check the key rule in the constructor and that transcripts and target-language
 * translations reach the listener. They also check that a translation-only listener sees only
 * translations, and that close, a message with no type, or a refused key stops further audio.
 */
package org.vosk.demo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.vosk.demo.TestSupport.await;
import static org.vosk.demo.TestSupport.speech;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.vosk.demo.TestSupport;
import org.vosk.demo.host.AudioFeed;
import org.vosk.demo.utils.GlobalDataStore;

@RunWith(RobolectricTestRunner.class)
public class LiveTranslateClientTest {
    /**
     * 1600 zero bytes. Their content does not matter, only whether the stub's byte count grows.
     */
    private static final byte[] CHUNK = new byte[1600];

    @BeforeClass
    public static void stubs() throws Exception {
        TestSupport.startStubs();
        AudioFeed.install();
    }

    private static LiveTranslateClient connected(String language, LiveTranslateClient.OnTextReceivedListener listener)
            throws Exception {
        LiveTranslateClient client = new LiveTranslateClient(
                GlobalDataStore.getInstance().getToken() + "ae476", language, "Cherry", false);
        client.setOnTextReceivedListener(listener);
        // The count is taken before connect, so the wait below passes only on audio this client
        // sent and not on bytes left from earlier tests.
        int heard = speech.audioBytes();
        client.connect();
        await(10, () -> speech.audioBytes() > heard);
        return client;
    }

    @Test
    public void keyIsRequired() {
        // Both an empty and a null key are rejected in the constructor, before any connection is
        // tried.
        assertThrows(IllegalArgumentException.class, () -> new LiveTranslateClient("", "zh", null, true));
        assertThrows(IllegalArgumentException.class, () -> new LiveTranslateClient(null, "zh", null, true));
    }

    @Test
    public void listenerGetsTranscriptsAndTheTargetLanguagesTranslations() throws Exception {
        TestSupport.watchAd();
        List<String> texts = new CopyOnWriteArrayList<>();
        LiveTranslateClient client = connected("en", texts::add);
        assertEquals("en", speech.lastSessionLanguage());
        // Each utterance should arrive twice: as the plain transcript and as the same text
        // prefixed with the target language code in brackets.
        await(10, () -> texts.stream().anyMatch(t -> t.startsWith("heard "))
                && texts.stream().anyMatch(t -> t.startsWith("[en] heard ")));

        int images = speech.images();
        client.sendImageFrame(new byte[]{1, 2, 3}, null);
        await(5, () -> speech.images() == images + 1);

        client.close();
        // The sleeps give close and the later sends time to reach the stub. If anything were still
        // sent, the counts below would grow.
        Thread.sleep(300);
        int heard = speech.audioBytes();
        client.sendAudioChunk(CHUNK);
        client.sendImageFrame(new byte[]{1}, "event_1");
        Thread.sleep(300);
        assertEquals(heard, speech.audioBytes());
        assertEquals(images + 1, speech.images());
    }

    @Test
    public void theInterpretationServiceGetsTranslationsOnly() throws Exception {
        TestSupport.watchAd();
        List<String> texts = new CopyOnWriteArrayList<>();
        // An anonymous SpeechToTranslateService acts as the listener, so its own handling is
        // tested: every text it passes on must start with 听到.
        LiveTranslateClient client = connected("zh", new SpeechToTranslateService() {
            @Override
            public void onTextReceived(String text) {
                texts.add(text);
            }
        });
        await(10, () -> !texts.isEmpty());
        client.close();
        assertTrue(texts.stream().allMatch(t -> t.startsWith("听到")));
    }

    @Test
    public void aMessageWithoutATypeDisconnects() throws Exception {
        TestSupport.watchAd();
        LiveTranslateClient client = connected("zh", text -> { });
        // handleServerMessage is private, so it is called through reflection with a message that
        // has an event id but no type.
        Method handle = LiveTranslateClient.class.getDeclaredMethod("handleServerMessage", String.class);
        handle.setAccessible(true);
        handle.invoke(client, "{\"event_id\":\"e1\"}");
        Thread.sleep(300);
        int heard = speech.audioBytes();
        client.sendAudioChunk(CHUNK);
        Thread.sleep(300);
        assertEquals(heard, speech.audioBytes());
        client.close();
    }

    @Test
    public void aRefusedKeySendsNothing() throws Exception {
        // The stub refuses this key, so after connect has had a second to fail, a sent chunk must
        // not reach it.
        LiveTranslateClient client = new LiveTranslateClient("refused-key", "zh", "Cherry", true);
        int heard = speech.audioBytes();
        client.connect();
        Thread.sleep(1000);
        client.sendAudioChunk(CHUNK);
        Thread.sleep(300);
        assertEquals(heard, speech.audioBytes());
        client.close();
    }
}
