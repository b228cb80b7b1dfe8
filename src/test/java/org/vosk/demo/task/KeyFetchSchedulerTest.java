/*
 * Checks KeyFetchScheduler against the backend stub, counting reports by request name relative to
 * a baseline. fetchKeys clears the used time at once and then sends a report whose reply fills
 * GlobalDataStore. Watching an ad through MainActivity and RewardVideoActivity adds minutes and
 * lifts the expiry while keeping the token. start sends one report immediately and then one every
 * two minutes on the main looper until stop.
 */
package org.vosk.demo.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vosk.demo.TestSupport.await;
import static org.vosk.demo.TestSupport.backend;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.vosk.demo.MainActivity;
import org.vosk.demo.R;
import org.vosk.demo.TestSupport;
import org.vosk.demo.service.RewardVideoActivity;
import org.vosk.demo.utils.GlobalDataStore;

@RunWith(RobolectricTestRunner.class)
public class KeyFetchSchedulerTest {
    /**
     * This is the request name the backend stub counts for each usage report.
     */
    private static final String REPORT = "realTimeTranslateLoginOrSignUp";

    @BeforeClass
    public static void stubs() throws Exception {
        TestSupport.startStubs();
    }

    @Test
    public void reportStoresTheReplyAndAnExpiredAccountStaysExpiredUntilAnAdIsWatched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalDataStore store = GlobalDataStore.getInstance();
        KeyFetchScheduler scheduler = new KeyFetchScheduler(app);
        int before = backend.requests(REPORT);

        store.setUsedTime(3);
        scheduler.fetchKeys();
        // The used time is asserted as 0 before any await, so fetchKeys must reset it
        // synchronously; the report itself completes later on another thread.
        assertEquals(0, store.getUsedTime());
        await(10, () -> backend.requests(REPORT) == before + 1 && store.getToken() != null);
        // A first report for this account comes back expired, with 0 minutes left and ads enabled.
        assertTrue(store.isExpired());
        assertEquals(0, store.getTimeMinutesRemaining());
        assertTrue(store.isShowAds());
        String token = store.getToken();

        // The ad is watched through the button on the start screen.
        int ads = backend.requests("realTimeTranslateWatchedAds");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_ad).performClick();
        // The first started activity is the overlay-permission settings screen, which is dropped.
        // The next one is RewardVideoActivity, built from that intent so that it gets the intent's
        // extras.
        shadowOf(main).getNextStartedActivity(); // the draw-over-apps settings
        Robolectric.buildActivity(RewardVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Both the finished video and the reward report the watched ad, 20 minutes each.
        await(10, () -> backend.requests("realTimeTranslateWatchedAds") == ads + 2 && !store.isExpired());
        assertEquals(token, store.getToken());
        // Without this pause, a late reply from the ad reports could overwrite the remaining
        // minutes after the next fetch.
        Thread.sleep(300); // the replies come back on threads of their own, in any order

        store.setUsedTime(5);
        scheduler.fetchKeys();
        // The two ads gave 2 × 20 = 40 minutes; 5 minutes used leaves 40 − 5 = 35.
        await(10, () -> store.getTimeMinutesRemaining() == 35);
        assertFalse(store.isExpired());
        assertEquals(token, store.getToken());
        controller.destroy();
    }

    @Test
    public void startReportsAtOnceAndEveryTwoMinutesUntilStopped() throws Exception {
        KeyFetchScheduler scheduler = new KeyFetchScheduler(RuntimeEnvironment.getApplication());
        int before = backend.requests(REPORT);
        scheduler.start();
        await(10, () -> backend.requests(REPORT) == before + 1);
        // Advancing the fake clock by two minutes fires the next scheduled report without a real
        // wait. The request runs off the main thread, hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        await(10, () -> backend.requests(REPORT) == before + 2);

        scheduler.stop();
        // Ten fake minutes cover five periods, and half a second of real time lets any stray
        // request land; the count must stay at two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(500);
        assertEquals(before + 2, backend.requests(REPORT));
    }
}
