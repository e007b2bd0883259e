package com.quavabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quavabex.example.ExampleActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server and plays the user and the
 * OS: a touch that clicks, a rotation, time past the flush interval, the app sent to the
 * background and back. Then prints what the stand-in stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "8089"));
        File data = new File("target/example-data");
        for (File old : data.exists() ? data.listFiles() : new File[0]) {
            old.delete();
        }
        StubServer.start(port, new File("stubs/apps.properties"), data);
        String base = "http://127.0.0.1:" + port;
        Config.serverConfig.appUrl = base + "/app";
        Config.serverConfig.loggingUrl = base + "/logging/create-multiple";
        Config.serverConfig.uploadUrl = base + "/upload";

        // The OS installs the app with its version.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        waitFor(() -> Quavabex.remoteConfig != null);

        // The user types a card number and taps "Buy".
        ExampleActivity activity = controller.get();
        activity.card.setText("4111 1111 1111 1111");
        int[] at = new int[2];
        activity.buy.getLocationInWindow(at);
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The device turns to landscape: the app hears of it and the activity is created anew.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.onConfigurationChanged(landscape);
        controller.configurationChange(landscape).visible();

        // Two flush intervals: screenshots, screen images, uploads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * Config.flushIntervalMs));

        // Home button: the session ends, and its rows are uploaded on a later tick.
        controller.pause().stop();
        waitFor(() -> new File(data, "events.jsonl").exists());
        // Back to the app: the finished session's frames are encoded and uploaded.
        controller.restart().resume();
        waitFor(() -> data.list((dir, name) -> name.endsWith(".mp4")).length > 0);

        Map<String, Integer> events = new TreeMap<>();
        for (String line : Files.readAllLines(new File(data, "events.jsonl").toPath())) {
            JSONObject event = new JSONObject(line);
            events.merge(event.getString("event_type") + " / " + event.getString("event_name"), 1, Integer::sum);
        }
        System.out.println("\nEvents stored by the stand-in (type / name: count):");
        events.forEach((name, count) -> System.out.println("  " + name + ": " + count));

        System.out.println("Uploads stored by the stand-in:");
        File[] uploads = data.listFiles((dir, name) -> name.startsWith("upload-") && name.endsWith(".json"));
        Arrays.sort(uploads);
        for (File upload : uploads) {
            JSONObject meta = new JSONObject(Files.readString(upload.toPath()));
            System.out.println("  " + meta.getString("file") + " (" + meta.getInt("size") + " bytes) extras " + meta.get("extras"));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the example timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.flushIntervalMs));
            Thread.sleep(100);
        }
    }
}
