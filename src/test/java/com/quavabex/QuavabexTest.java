/*
 * Runs the SDK under Robolectric against a local HTTP stub that answers settings, event and upload
 * requests and writes what it receives into a temporary folder. Each test starts from in-memory
 * state reset by restartProcess, drives the SDK through its public calls, activity lifecycle steps
 * and main-looper time, and then checks both the SQLite rows the SDK keeps and the JSON the stub
 * stored. Rows are read by running EventDatabase.QueryTask on the test thread; column 1 holds the
 * row type, 2 the session id, 3 the source and 30 onward the row's own values. Background work is
 * awaited by polling while running due main-looper tasks.
 */
package com.quavabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

/**
 * Each feature of the SDK, driven as an app drives it, against the stand-in server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class QuavabexTest {

    /** An app screen: starts the SDK and marks its input field as sensitive. */
    public static class TestActivity extends Activity {
        /**
         * Static so a test can choose the key before Robolectric creates the activity; setUp puts
         * it back to demo-key.
         */
        static String apiKey = "demo-key";
        EditText secret;
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
            // Called in every onCreate, including recreation after rotation; the SDK's started
            // flag, cleared by restartProcess, governs whether setup runs again.
            Quavabex.start(apiKey);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            secret = new EditText(this);
            // The red background lets the frame test tell a masked field, near black, from an
            // unmasked one.
            secret.setBackgroundColor(Color.RED);
            button = new Button(this);
            button.setText("Buy");
            // A fixed 200 by 100 pixels, so the frame test can sample the field's middle at offset
            // (100, 50) and find the button just below 100.
            layout.addView(secret, new LinearLayout.LayoutParams(200, 100));
            layout.addView(button);
            setContentView(layout);
            Quavabex.markViewAsSensitive(secret);
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private File data;
    private Application app;
    private ActivityController<TestActivity> controller;

    @Before
    public void setUp() throws Exception {
        data = temp.newFolder();
        // Port 0 lets the OS pick a free port, which is read back from the server's address.
        server = StubServer.start(0, new File("stubs/apps.properties"), data);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The SDK's endpoints live in static config, so they are pointed at the stub before any
        // start.
        Config.serverConfig.appUrl = base + "/app";
        Config.serverConfig.loggingUrl = base + "/logging/create-multiple";
        Config.serverConfig.uploadUrl = base + "/upload";

        app = RuntimeEnvironment.getApplication();
        // Gives the package a versionName, so uploaded rows carry app_version 1.0, which the
        // upload test checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        TestActivity.apiKey = "demo-key";
        // The SDK keeps its state in static fields, so state left by an earlier test in the same
        // JVM is cleared first.
        restartProcess();
    }

    @After
    public void tearDown() {
        // Waits for settings and event syncs still running, so they do not reach a stopped server
        // or a closed database.
        await(() -> !Quavabex.configSyncing && !Quavabex.syncing);
        server.stop(0);
        Quavabex.eventStorage.database.close();
    }

    /** Forgets the SDK's in-memory state, as a new process of the app would. */
    static void restartProcess() throws Exception {
        // started is private, so reflection resets it; the next start then treats the SDK as not
        // yet started.
        Field started = Quavabex.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        Quavabex.sessionId = null;
        Quavabex.currentScreen = null;
        Quavabex.remoteConfig = null;
        // Dropping the tracker also drops its frame counter and activity count, as a new process
        // would.
        Quavabex.lifecycleTracker = null;
        Quavabex.paused = false;
        // Removes the crash handler installed during the previous test, so its handler is not
        // called in this one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    static void await(BooleanSupplier condition) {
        // Twenty seconds of wall time; each pass runs main-looper tasks that are due and then
        // sleeps so the SDK's background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only tasks already due without moving the clock, so awaiting never fires
            // extra ticks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the app and waits until its remote settings have arrived and the tick runs. */
    private TestActivity launch(String apiKey) {
        TestActivity.apiKey = apiKey;
        // setup takes the activity through create, start, resume and visible, so the SDK starts
        // and the tracker sees its first activity.
        controller = Robolectric.buildActivity(TestActivity.class).setup();
        await(() -> !Quavabex.configSyncing);
        // Runs what the arrival of the settings posted to the main thread, such as the tick's
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void tick() {
        // Moves the main looper's clock one flush interval, firing the tick posted for that
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.flushIntervalMs));
    }

    private void toBackground() {
        // The activity stops without a configuration change, so the started count reaches zero and
        // the session ends.
        controller.pause().stop();
    }

    private void toForeground() {
        // restart passes through onStart, so the started count rises from zero and a new session
        // begins.
        controller.restart().resume();
    }

    static List<List<String>> rows() {
        final List<List<String>> result = new ArrayList<>();
        // Runs the query on this thread instead of the executor, so the list is complete when run
        // returns; 10000 is well above any test's row count.
        Quavabex.eventStorage.new QueryTask(10000, rows -> result.addAll(rows)).run();
        return result;
    }

    static List<List<String>> rows(String type) {
        List<List<String>> result = new ArrayList<>();
        for (List<String> row : rows()) {
            // Column 1 holds the row type, such as start, screen, event or stop.
            if (row.get(1).equals(type)) {
                result.add(row);
            }
        }
        return result;
    }

    /** What the stand-in stored: its events ("events") or its uploads' descriptions ("upload"). */
    private List<JSONObject> stored(String kind) {
        List<JSONObject> result = new ArrayList<>();
        try {
            File events = new File(data, "events.jsonl");
            // One JSON object per line; a missing file gives an empty list.
            if (kind.equals("events") && events.exists()) {
                for (String line : Files.readAllLines(events.toPath())) {
                    result.add(new JSONObject(line));
                }
            }
            // The filter is true only for "upload", so other kinds read no .json files.
            for (File upload : data.listFiles((dir, name) -> kind.equals("upload") && name.endsWith(".json"))) {
                result.add(new JSONObject(Files.readString(upload.toPath())));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result;
    }

    private File sessionDir(String sessionId) {
        // The frame folder captureScreen writes under filesDir/quavabex.
        return new File(app.getFilesDir(), "quavabex/" + sessionId);
    }

    @Test
    public void startRefusesNullKeyKeepsInstallIdAndCachesSettings() throws Exception {
        // A null key must not open a session.
        Quavabex.start(null);
        assertNull(Quavabex.sessionId);

        // Storage that cannot be opened stops the setup, and a later start tries it again.
        File database = app.getDatabasePath(Config.databaseName);
        assertTrue(database.mkdirs());
        // With the storage dropped, start has to open the database again, and the directory
        // standing at its path makes that fail.
        Quavabex.eventStorage = null;
        Quavabex.start("demo-key");
        Quavabex.addEvent("opened");
        // After the failed setup an event records nothing and no session exists.
        assertNull(Quavabex.sessionId);
        // Removing the directory lets the following launch open the database.
        assertTrue(database.delete());

        launch("demo-key");
        String installId = Quavabex.installId;
        // Id 11 and the bucket demo-media are what the stub serves for demo-key; loadConfig shows
        // they were also cached on disk.
        assertEquals(Integer.valueOf(11), Quavabex.remoteConfig.id);
        assertEquals("demo-media", DeviceUtils.loadConfig().bucketName);

        // With the server down, a fresh start must reuse the stored install id and still end up
        // with the cached settings.
        server.stop(0);
        restartProcess();
        Quavabex.start("demo-key");
        assertEquals(installId, Quavabex.installId);
        await(() -> !Quavabex.configSyncing);
        assertEquals(Integer.valueOf(11), Quavabex.remoteConfig.id);
    }

    @Test
    public void startScreenWritesStartAndScreenRowsOnce() {
        Quavabex.start("demo-key");
        Quavabex.startScreen("Home");
        // The same name in another case adds no second screen row, so only start and one screen
        // row exist.
        Quavabex.startScreen("HOME");

        List<List<String>> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("start", rows.get(0).get(1));
        assertEquals("screen", rows.get(1).get(1));
        // The screen name is in column 30, and startScreen marks the source as client.
        assertEquals("Home", rows.get(1).get(30));
        assertEquals("client", rows.get(1).get(3));
        assertEquals(Quavabex.sessionId, rows.get(1).get(2));
    }

    @Test
    public void addEventWithAndWithoutProperties() {
        Quavabex.start("demo-key");
        Quavabex.addEvent("opened");
        Map<String, Object> properties = new LinkedHashMap<>();
        // The empty key and the null value below are both dropped, and the number 12 is kept as
        // the string "12".
        properties.put("", "hidden");
        properties.put("item", "book");
        properties.put("price", 12);
        properties.put("note", null);
        Quavabex.addEvent("bought", properties);

        List<List<String>> events = rows("event");
        assertEquals("opened", events.get(0).get(30));
        // An event logged without properties parses to an empty data map.
        assertTrue(Quavabex.parseEvent(events.get(0)).data.isEmpty());
        UploadClient.LogEvent bought = Quavabex.parseEvent(events.get(1));
        assertEquals("bought", bought.eventName);
        assertEquals(Map.of("item", "book", "price", "12"), bought.data);
    }

    @Test
    public void addScreenActionRecordsActionWithProperties() {
        Quavabex.start("demo-key");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("button", "buy");
        properties.put("note", null);
        Quavabex.addScreenAction("tap", properties);

        UploadClient.LogEvent action = Quavabex.parseEvent(rows("action").get(0));
        assertEquals("action", action.eventType);
        assertEquals("tap", action.eventName);
        assertEquals(Map.of("button", "buy"), action.data);
    }

    @Test
    public void userIdPropertiesAndLocationGoWithLaterEvents() {
        Quavabex.start("demo-key");
        Quavabex.setUserId("u-42");
        Quavabex.setUserProperty("plan type", "gold");
        Quavabex.setUserProperties(Map.of("age", 30));
        Quavabex.incUserProperty("visits", 2);
        // Increments add up: 2 and then 1.5 give 3.5.
        Quavabex.incUserProperty("visits", 1.5);
        Quavabex.setLocation(1.5, 2.5, 3f, 4f);
        Quavabex.setLocationDescription("Office");
        Quavabex.startScreen("Home");

        UploadClient.LogEvent screen = Quavabex.parseEvent(rows("screen").get(0));
        // buildLogParams gives the form fields sent for row index 0, where user properties appear
        // as Logging[0][user_name] with the sanitized name.
        Map<String, String> form = UploadClient.buildLogParams(screen, 0, Quavabex.deviceInfo);
        assertEquals("u-42", form.get("Logging[0][user_id]"));
        assertEquals("gold", form.get("Logging[0][user_plan_type]"));
        assertEquals("30", form.get("Logging[0][user_age]"));
        assertEquals("3.5", form.get("Logging[0][user_visits]"));
        assertEquals("1.5", form.get("Logging[0][user_Latitude]"));
        assertEquals("2.5", form.get("Logging[0][user_Longitude]"));
        assertEquals("Office", form.get("Logging[0][user_LocationDescription]"));
        // Logging[0][user] carries the install id, separate from the user id.
        assertEquals(Quavabex.installId, form.get("Logging[0][user]"));

        Quavabex.removeUserProperty("plan type");
        // A null user id is stored as an empty string on later rows.
        Quavabex.setUserId(null);
        Quavabex.startScreen("Next");
        UploadClient.LogEvent next = Quavabex.parseEvent(rows("screen").get(1));
        // Removal takes the raw name "plan type" yet drops the sanitized key.
        assertFalse(next.userProperties.containsKey("plan_type"));
        assertEquals("", next.userId);
    }

    @Test
    public void finishedSessionsAreUploadedAndDeletedAfterOk() throws Exception {
        launch("demo-key");
        Quavabex.addEvent("opened");
        // Backgrounding ends the session; the next tick uploads its rows.
        toBackground();
        tick();
        // An empty table shows the rows were deleted after the upload.
        await(() -> rows().isEmpty());

        List<String> sent = new ArrayList<>();
        for (JSONObject event : stored("events")) {
            sent.add(event.getString("event_type") + "/" + event.getString("event_name"));
            assertEquals("1.0", event.getString("app_version"));
        }
        // The stop row reaches the server as session/end, the start row as session/start, all in
        // row order.
        assertEquals(List.of("session/start", "screen/TestActivity", "event/opened", "session/end"), sent);
    }

    @Test
    public void failedEventUploadKeepsTheRows() throws Exception {
        launch("demo-key");
        toBackground();
        // The logging URL now points at a path the stub does not serve, so the upload fails.
        Config.serverConfig.loggingUrl = Config.serverConfig.appUrl + "/missing";
        tick();
        await(() -> !Quavabex.syncing);

        // Start, screen and stop rows are all still stored.
        assertEquals(3, rows().size());
        assertTrue(stored("events").isEmpty());
    }

    @Test
    public void remoteStopDropsEventsAndUploads() throws Exception {
        // The stub answers stopped-key with settings that switch the SDK off.
        launch("stopped-key");
        assertTrue(Quavabex.isRemotelyStopped());
        Quavabex.startScreen("Home");
        Quavabex.addEvent("opened");
        Quavabex.addScreenAction("tap");
        toBackground();
        tick();

        // Client calls record nothing while stopped; only the lifecycle's system rows remain, and
        // none are uploaded because the tick returns early.
        for (List<String> row : rows()) {
            assertEquals("system", row.get(3));
        }
        assertTrue(stored("events").isEmpty());
    }

    @Test
    public void activitiesAreScreensAndBackgroundEndsTheSession() {
        launch("demo-key");
        String firstSession = Quavabex.sessionId;
        assertEquals("TestActivity", rows("screen").get(0).get(30));
        // The activity screen carries the source system, unlike startScreen's client.
        assertEquals("system", rows("screen").get(0).get(3));

        toBackground();
        // sessionId is cleared at once, while the stop row keeps the id of the session that ended.
        assertNull(Quavabex.sessionId);
        assertEquals(firstSession, rows("stop").get(0).get(2));

        toForeground();
        assertEquals(2, rows("start").size());
        assertEquals(Quavabex.sessionId, rows("screen").get(1).get(2));
        // Returning to the foreground opens a new session with its own start row and screen row.
        assertFalse(firstSession.equals(Quavabex.sessionId));
    }

    @Test
    public void touchesBecomeOneGestureRowEach() {
        TestActivity activity = launch("demo-key");
        View decor = activity.getWindow().getDecorView();
        int[] at = new int[2];
        activity.button.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down and up have different event times and actions, so each gives one row even though
        // several forwarders see the event.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 20, 0));
        // Below the views the touch passes the layout and the content frame: still one row.
        decor.dispatchTouchEvent(MotionEvent.obtain(now + 20, now + 20, MotionEvent.ACTION_DOWN, 50, 400, 0));

        List<String> position = List.of(String.valueOf(at[0] + 10), String.valueOf(at[1] + 20));
        assertEquals(2, rows("gesture_down").size());
        // Columns 30 and 31 hold the raw x and y as strings.
        assertEquals(position, rows("gesture_down").get(0).subList(30, 32));
        assertEquals(List.of("50", "400"), rows("gesture_down").get(1).subList(30, 32));
        UploadClient.LogEvent up = Quavabex.parseEvent(rows("gesture_up").get(0));
        assertEquals("motion", up.eventType);
        // Parsed, a gesture row is a motion row whose data has left and top.
        assertEquals(Map.of("left", position.get(0), "top", position.get(1)), up.data);
    }

    @Test
    public void orientationChangeIsRecorded() {
        launch("demo-key");
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Only the application hears of the change here, and that alone is enough for the
        // orientation row.
        app.onConfigurationChanged(landscape);

        UploadClient.LogEvent orientation = Quavabex.parseEvent(rows("orientation").get(0));
        assertEquals("action", orientation.eventType);
        assertEquals(Map.of("orientation", "landscape"), orientation.data);
    }

    @Test
    public void crashIsRecordedAndMarksTheSession() {
        launch("demo-key");
        // A tick first saves a frame, which creates the session's frame folder.
        tick();
        // Calls the handler present after launch, as the runtime would on an uncaught exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        List<String> crash = rows("crash").get(0);
        // Column 30 ends with the message and column 31 starts with the first line of the stack
        // trace.
        assertTrue(crash.get(30).endsWith(" boom"));
        assertTrue(crash.get(31).startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(new File(sessionDir(Quavabex.sessionId), "marker.crash").exists());
    }

    @Test
    public void framesPaintOverSensitiveViewsAndStopWhilePaused() {
        TestActivity activity = launch("demo-key");
        tick();
        File[] frames = sessionDir(Quavabex.sessionId).listFiles();
        assertEquals(1, frames.length);
        // The first frame of a fresh tracker is numbered 0, after its capture time.
        assertTrue(frames[0].getName().matches("\\d+_0\\.jpg"));

        Bitmap frame = BitmapFactory.decodeFile(frames[0].getAbsolutePath());
        int[] at = new int[2];
        activity.secret.getLocationInWindow(at);
        // The middle of the red field: the mask leaves it near black.
        int covered = frame.getPixel(at[0] + 100, at[1] + 50);
        assertTrue(Color.red(covered) < 40 && Color.green(covered) < 40);
        // Inside the button just below the field, which is not masked, so its red channel stays
        // bright.
        int button = frame.getPixel(at[0] + 10, at[1] + 100 + activity.button.getHeight() / 2);
        assertTrue(Color.red(button) > 100);

        // While paused, the tick saves no frame.
        Quavabex.pause();
        tick();
        assertEquals(1, sessionDir(Quavabex.sessionId).listFiles().length);
    }

    @Test
    public void sessionVideosAreEncodedAndUploadedWithCrashLabel() throws Exception {
        launch("demo-key");
        String normalSession = Quavabex.sessionId;
        tick();
        tick();
        // Background and back end the first session and run the step that encodes finished
        // sessions.
        toBackground();
        toForeground();
        String crashedSession = Quavabex.sessionId;
        tick();
        // The second session crashes before it ends.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        toBackground();
        // A session folder is removed once its video has been uploaded.
        await(() -> !sessionDir(normalSession).exists());
        toForeground();
        await(() -> !sessionDir(crashedSession).exists());

        Map<String, String> media = new LinkedHashMap<>();
        File video = null;
        for (JSONObject upload : stored("upload")) {
            JSONObject extras = upload.getJSONObject("extras");
            if (extras.has("type_of_media")) {
                video = new File(data, upload.getString("file"));
                assertTrue(video.getName().endsWith(".mp4"));
                assertEquals("demo-media", upload.getJSONObject("headers").getString("X-Bucket-Name"));
                media.put(extras.getString("session_id"), extras.getString("type_of_media"));
            }
        }
        // type_of_media labels each video by whether its session crashed.
        assertEquals(Map.of(normalSession, "normal", crashedSession, "crash"), media);

        // The stored MP4 must be readable by jcodec.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        assertEquals(320, grab.getNativeFrame().getWidth());
    }

    @Test
    public void wifiOnlyPolicyHoldsTheVideoUntilWifi() throws Exception {
        launch("wifi-only-key");
        String session = Quavabex.sessionId;
        tick();
        toBackground();
        toForeground();
        // Without Wi-Fi the encoded video stays alone in the session folder, and nothing is
        // uploaded.
        await(() -> List.of(sessionDir(session).list()).toString().matches("\\[\\d+-\\d+-normal\\.mp4\\]"));
        assertTrue(stored("upload").isEmpty());

        // A connected Wi-Fi network lets the next return to the foreground upload the held video.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        toBackground();
        toForeground();
        await(() -> !sessionDir(session).exists());
        assertEquals(session, stored("upload").get(0).getJSONObject("extras").getString("session_id"));
    }

    @Test
    public void screenImageIsUploadedOncePerScreen() throws Exception {
        launch("demo-key");
        tick();
        tick();
        Quavabex.startScreen("Checkout");
        tick();
        // Two screen images, one per screen name, after several ticks.
        await(() -> stored("upload").size() == 2);
        // A further tick must not add another image for a screen already sent.
        tick();

        List<String> screens = new ArrayList<>();
        for (JSONObject upload : stored("upload")) {
            assertTrue(upload.getString("file").endsWith(".jpg"));
            // The app id from the settings goes out as the X-App-ID header.
            assertEquals("11", upload.getJSONObject("headers").getString("X-App-ID"));
            screens.add(upload.getJSONObject("extras").getString("screen_name"));
        }
        screens.sort(null);
        assertEquals(List.of("Checkout", "TestActivity"), screens);
    }

    @Test
    public void rowsCarryLocationCpuMemoryBatteryAndNetwork() {
        Quavabex.start("demo-key");
        // The permission and a GPS fix fill the location columns.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAccuracy(8f);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A sticky battery intent with level 20 of scale 50 reads as 40 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 50));
        Quavabex.startScreen("Home");
        Quavabex.addEvent("opened");

        List<String> row = rows("event").get(0);
        // Columns 6 to 10 hold latitude, longitude, accuracy, battery percent and network type;
        // mobile is the active network Robolectric reports by default.
        assertEquals(List.of("52.5", "13.4", "8.0", "40", "mobile"), row.subList(6, 11));
        // Column 11 holds a positive number, and column 12 a CPU percent from 0 to 100.
        assertTrue(Long.parseLong(row.get(11)) > 0);
        int cpu = Integer.parseInt(row.get(12));
        assertTrue(cpu >= 0 && cpu <= 100);
    }
}
