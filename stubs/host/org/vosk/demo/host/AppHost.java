// Host part, not app code: the start command. Android is not here, so Robolectric hosts the app:
// this opens MainActivity, answers the permission and screen-capture prompts as a user who allows
// them, creates the services and activities that the app starts, feeds the microphone and the
// captured playback from speech.pcm and prints what the windows show. It reads button names from
// standard input.
package org.vosk.demo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.vosk.demo.MainActivity;
import org.vosk.demo.R;
import org.vosk.demo.stubs.BackendStub;
import org.vosk.demo.stubs.SpeechStub;

public class AppHost {
    private static final String HELP = "buttons: mic, inner, interpret, ad; then close, wait SECONDS, quit";

    public static void main(String[] args) throws Exception {
        BackendStub backend = BackendStub.start(Integer.parseInt(System.getenv().getOrDefault("BACKEND_PORT", "18080")));
        SpeechStub speech = new SpeechStub(Integer.parseInt(System.getenv().getOrDefault("SPEECH_PORT", "18081")), backend);
        speech.start();
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        boolean ok = result.wasSuccessful();
        speech.stop();
        backend.stop();
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PlaybackCapture.class)
    public static class Session {
        private final List<ServiceController<? extends Service>> services = new ArrayList<>();
        private final AtomicLong played = new AtomicLong();
        private String shown = "";
        private long clock = System.currentTimeMillis();

        @Test
        public void run() throws Exception {
            AudioFeed.install();
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ShadowSettings.setCanDrawOverlays(true);
            ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("MainActivity is open. " + HELP);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                String[] words = line.trim().split("\\s+");
                switch (words[0]) {
                    case "mic": main.findViewById(R.id.btn_mic).performClick(); break;
                    case "interpret": main.findViewById(R.id.btn_interpret).performClick(); break;
                    case "ad": main.findViewById(R.id.btn_ad).performClick(); break;
                    case "inner": {
                        main.findViewById(R.id.btn_inner).performClick();
                        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
                        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCapture.grantedResult());
                        break;
                    }
                    case "close": clickClose(app); break;
                    case "wait": break;
                    default: System.out.println(HELP);
                }
                startWhatTheAppStarted(app);
                // While readLine blocks, the main looper stands still. The next pump then idles it
                // by all the real time since the last pump, so delayed work runs late and all at
                // once, unlike a device whose looper runs continuously.
                pump(app, words[0].equals("wait") && words.length > 1 ? Integer.parseInt(words[1]) * 1000 : 300);
            }
            for (ServiceController<? extends Service> service : services) {
                service.destroy();
            }
        }

        @SuppressWarnings("unchecked")
        private void startWhatTheAppStarted(Application app) throws Exception {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                System.out.println("starting " + type.getSimpleName());
                // Each start request builds a new service instance with start id 1. Android
                // instead delivers a repeated start to the running instance with a new id.
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    continue; // the system's own screens: the draw-over-apps setting, the capture consent
                }
                System.out.println("opening " + intent.getComponent().getShortClassName());
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            }
        }

        /** The app's floating windows. */
        private static List<View> windows(Application app) {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            List<View> windows = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
            windows.removeIf(view -> view.findViewById(R.id.float_layout) == null);
            return windows;
        }

        private static void clickClose(Application app) {
            for (View window : windows(app)) {
                View close = window.findViewById(R.id.close_btn);
                if (close.getVisibility() != View.VISIBLE) {
                    // The close button shows on a tap on the window's text.
                    View text = window.findViewById(R.id.text_english);
                    if (text != null) {
                        text.performClick();
                    }
                }
                // performClick fires the listener even when the button is still hidden, which a
                // user could not tap.
                close.performClick();
            }
        }

        /** Runs the app's main thread for a while, printing the windows and toasts as they change. */
        private void pump(Application app, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                // The app's clock follows real time: what it posted for later runs when it is due.
                long real = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - clock));
                clock = real;
                services.removeIf(service -> {
                    // A service that called stopSelf is destroyed here, at the next pump, rather
                    // than by the system.
                    boolean stopped = shadowOf(service.get()).isStoppedBySelf();
                    if (stopped) {
                        service.destroy();
                    }
                    return stopped;
                });
                StringBuilder now = new StringBuilder();
                for (View window : windows(app)) {
                    now.append(texts(window)).append('\n');
                }
                now.append(played.get() > 0 ? "speaker: " + played.get() / 48000 + " s of translated speech played\n" : "");
                String toast = ShadowToast.getTextOfLatestToast();
                now.append(toast == null ? "" : "toast: " + toast);
                if (!now.toString().equals(shown)) {
                    shown = now.toString();
                    System.out.println("-- screen --\n" + shown.trim());
                }
                Thread.sleep(100);
            } while (System.currentTimeMillis() < end);
        }

        private static String texts(View view) {
            if (view instanceof TextView) {
                return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText().toString().trim() + "] " : "";
            }
            StringBuilder out = new StringBuilder();
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
            return out.toString();
        }
    }
}
