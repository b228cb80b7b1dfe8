package org.vosk.demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.vosk.demo.service.RewardVideoActivity;
import org.vosk.demo.stubs.BackendStub;
import org.vosk.demo.stubs.SpeechStub;
import org.vosk.demo.utils.GlobalDataStore;

/** Starts the stand-ins once, where the settings in pom.xml point the app, and waits on the app. */
public final class TestSupport {
    public static BackendStub backend;
    public static SpeechStub speech;

    private TestSupport() {
    }

    public static synchronized void startStubs() throws Exception {
        if (backend == null) {
            backend = BackendStub.start(Integer.parseInt(System.getenv("BACKEND_PORT")));
            speech = new SpeechStub(Integer.parseInt(System.getenv("SPEECH_PORT")), backend);
            speech.start();
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in " + seconds + " s");
    }

    /** Watches an ad, as the app does, so this device's account has minutes. */
    public static void watchAd() throws InterruptedException {
        int before = backend.requests("realTimeTranslateWatchedAds");
        Robolectric.buildActivity(RewardVideoActivity.class).setup();
        await(10, () -> backend.requests("realTimeTranslateWatchedAds") >= before + 2
                && !GlobalDataStore.getInstance().isExpired());
    }

    /** Sends a touch to the view: the action, then x, y of each finger. */
    public static void touch(View view, int action, float... xy) {
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The overlay the app added last. */
    public static View overlay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.get(views.size() - 1);
    }
}
