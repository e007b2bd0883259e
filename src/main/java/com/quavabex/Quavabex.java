/*
 * Public entry point of an event-recording and upload library, built entirely on static state.
 * start() looks up the Application, opens local event storage, builds the upload client and
 * collects device info. It can also register lifecycle, orientation and crash hooks, then loads
 * cached remote settings and fetches fresh ones on a background thread. The emit methods append
 * rows with a fixed column layout to that storage, while syncEvents later reads a batch, keeps
 * rows from sessions other than the current one and posts them in one request. Screenshots and
 * per-session videos are uploaded on two single-thread executors. The shared fields sessionId,
 * currentScreen, remoteConfig and started tie these paths together, and configSyncing and syncing
 * let only one config fetch and one sync run at a time.
 */
package com.quavabex;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;

import org.json.JSONObject;

/**
 * All members are static, so the class acts as one process-wide instance, and start must have
 * completed setup before the emit methods record anything.
 */
public class Quavabex {

    /**
     * Becomes true only at the end of a successful setup in start; the emit methods,
     * uploadScreenshot and processPendingVideos check it and return without effect while it is
     * false.
     */
    private static boolean started = false;

    /**
     * Name of the last screen recorded by emitScreen, used to skip repeats. endSession clears it,
     * and resolveSessionId restores it from column 30 of a resumed row.
     */
    static String currentScreen = null;
    /**
     * Written into column 2 of every row. It comes from resolveSessionId, either reused from a
     * recent row or a fresh random UUID, and endSession sets it back to null.
     */
    static String sessionId = null;

    /**
     * Per-install id kept in preferences under "quavabex-user". It goes into column 4 ("client id")
     * of every row and differs from the id set through setUserId.
     */
    static String installId = null;

    /**
     * Local table of event rows, assigned in start before started is set; every emit,
     * resolveSessionId and syncEvents read it.
     */
    static EventDatabase eventStorage = null;
    /**
     * Built in start from Config.serverConfig and the api key; its serverConfig supplies appUrl
     * for the config fetch and loggingUrl for the events upload.
     */
    static UploadClient apiClient = null;

    /**
     * Collected once in start; its model and version go into screenshot and video uploads and are
     * passed to buildLogParams for each uploaded event.
     */
    static UploadClient.DeviceInfo deviceInfo;

    /**
     * Server settings, loaded first from the on-disk cache and then replaced by the background
     * fetch. A stop value of 1 makes the emits and syncEvents return early. When it is null, emits
     * and syncEvents go ahead, while uploadScreenshot and the video upload return without
     * uploading.
     */
    static UploadClient.RemoteSettings remoteConfig;

    /**
     * The default handler that was installed before the crash handler, kept so the crash handler
     * can pass each exception on after recording it.
     */
    static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

    /**
     * Created only when Config.loggingEnabled is set; while it is null, markViewAsSensitive and
     * unmarkViewAsSensitive do nothing.
     */
    static ActivityTracker lifecycleTracker = null;

    /**
     * Volatile, so a write on one thread is seen by reads on others; start sets it back to false
     * during setup.
     */
    static volatile boolean paused = false;

    /**
     * True while a config fetch thread runs; it is read and written only under configLock, so
     * start launches at most one fetch at a time.
     */
    static boolean configSyncing = false;

    static final Object configLock = new Object();

    /**
     * True from the moment syncEvents claims a batch until that batch turns out empty or its
     * upload attempt ends. It is guarded by syncLock so a second call while one is running returns
     * at once.
     */
    static boolean syncing = false;

    static final Object syncLock = new Object();

    /**
     * Makes the first buildEvent call write an empty CPU column whatever the sampler returns; that
     * call clears it.
     */
    private static boolean cpuUsageUnknown = true;

    /**
     * Shared by every parseEvent call; it formats the row time as device-local wall-clock text
     * with US digits.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * One worker thread, so screenshot uploads run one after another in the order they were
     * submitted.
     */
    private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * One worker thread for scanning, encoding and uploading videos. A task submitted from inside
     * a running task starts only after that task ends, so each encode follows the scan that queued
     * it, and each upload follows its encode.
     */
    private static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Setup runs until it succeeds once. After that, a call only resolves a session id when none
     * is set, for example after endSession, which is how a new session gets an id without
     * restarting anything.
     */
    public static void start(final String apiKey) {

        // A null key is rejected before any state changes; any non-null key, even an empty one, is
        // used as given.
        if(apiKey == null) {

            Log.w(Config.tag, "You must provide apiKey value.");
            return;
        }

        DeviceUtils.logDebug("Start " + System.identityHashCode(eventStorage));

        // If no Application or no storage can be found, the method returns before started is
        // set, so a later call will try the whole setup again.
        if(!started) {

            DeviceUtils.logDebug("Starting SDK...");

            // The install id is read before the Application check, so it can already be set when a
            // later step such as opening storage fails and setup returns.
            SharedPreferences sharedPreferences = getPreferences();
            if (sharedPreferences != null) {

                // An existing id is reused across launches; one is generated and stored only when
                // the key is absent.
                if (sharedPreferences.contains("quavabex-user")) {

                    installId = sharedPreferences.getString("quavabex-user", "");
                } else {

                    // Generate new id
                    installId = DeviceUtils.generateId();
                    sharedPreferences.edit().putString("quavabex-user", installId).apply();
                }
            }

            // Two lookups are tried in turn, and setup stops only when both return null.
            Application application = DeviceUtils.getCurrentApplication();
            if(application == null) {

                DeviceUtils.logDebug("Application not found using method 1.");
                application = DeviceUtils.getInitialApplication();
            }

            if(application == null) {

                DeviceUtils.logDebug("Failed to start SDK. Could not find application object.");
                return;
            } else {

                DeviceUtils.logDebug("Application object OK. " + System.identityHashCode(application));
            }

            try {

                DeviceUtils.logDebug("Opening events local storage...");
                eventStorage = new EventDatabase(application);
                DeviceUtils.logDebug("Storage OK.");
            }catch(Throwable t) {

                // Every emit writes to the storage, so without it startup stops.
                DeviceUtils.logDebug("Failed to open storage: " + t.getMessage());
                return;
            }

            // Cleared here so a pause from before a fresh setup does not carry over.
            paused = false;

            // All three credential fields carry the api key. The config request sends apiKey as
            // its Auth-token and the events upload sends apiSecret. Inside the subclass the field
            // apiKey hides the parameter, so the key is read through key.
            final String key = apiKey;
            apiClient = new UploadClient(Config.serverConfig, new UploadClient.Credentials() {{
                
                this.apiKey = key;
                apiSecret = key;
                authToken = key;
            }});

            deviceInfo = DeviceUtils.collectDeviceInfo(application);

            // Lifecycle callbacks are registered only with logging enabled, which is also the only
            // place lifecycleTracker becomes non-null.
            if(Config.loggingEnabled) {

                lifecycleTracker = new ActivityTracker();
                application.registerActivityLifecycleCallbacks(lifecycleTracker);
                DeviceUtils.logDebug("Registered ActivityLifecycleCallbacks.");
            }

            // Orientation changes are recorded only with screen logging enabled; emitOrientation
            // still drops them until started is true and a session id exists.
            if(Config.screenLoggingEnabled) {

                application.registerComponentCallbacks(new ComponentCallbacks() {

                    @Override
                    public void onConfigurationChanged(Configuration config) {

                        emitOrientation(config.orientation);
                    }

                    @Override
                    public void onLowMemory() { }
                });
            }

            // The crash handler is installed only with media upload enabled; the current default
            // handler is saved first so it can still be called afterwards.
            if(Config.mediaUploadEnabled) {

                defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {

                        // The whole stack trace is rendered to one string so it fits in a single
                        // column of the crash row.
                        final StringWriter sw = new StringWriter();
                        ex.printStackTrace(new PrintWriter(sw));
                        final String exceptionAsString = sw.toString();

                        // Type crash is mapped by parseEvent to session/crash, with column 30
                        // (thread and message) as name and column 31 as stack.
                        List<String> eventItems = buildEvent("system", "crash");
                        // crash description
                        eventItems.add(thread.toString() + " " + ex.getMessage());
                        // crash stacktrace
                        eventItems.add(exceptionAsString);

                        if(DeviceUtils.getApplication() != null) {

                            String sessionDirectoryPath = DeviceUtils.getApplication().getFilesDir().getAbsoluteFile()
                                    + File.separator + "quavabex" + File.separator + sessionId;

                            // The path is filesDir/quavabex/<sessionId>/marker.crash. If the
                            // session directory does not exist, createNewFile throws; that is
                            // caught, and the video is then not labelled "crash".
                            File crashFile = new File(sessionDirectoryPath, "marker.crash");
                            try {

                                crashFile.createNewFile();
                            }catch(Throwable t) {

                                DeviceUtils.logDebug(t.getMessage());
                            }
                        } else {

                            DeviceUtils.logDebug("Failed to mark session as crashed. No application object.");
                        }

                        // The row is written before the previous handler runs, since that handler
                        // may end the process.
                        eventStorage.insert(eventItems.toArray(new String[0]));

                        // With no previous handler, the exception goes no further after being
                        // recorded.
                        if(defaultExceptionHandler != null) {

                            defaultExceptionHandler.uncaughtException(thread, ex);
                        }
                    }
                });
                DeviceUtils.logDebug("Registered DefaultUncaughtExceptionHandler.");
            }

            // The cache is loaded before started is set, so emits that run right after start
            // already see a cached stop flag; a missing or unreadable cache is only logged.
            try {

                remoteConfig = DeviceUtils.loadConfig();
                DeviceUtils.logDebug("Successfully loaded cached config.");
            } catch(Exception e) {

                DeviceUtils.logDebug("Failed to load cached config.");
            }

            // started becomes true before the fetch finishes, so events can be recorded while only
            // cached settings, or none, are known.
            started = true;

            boolean syncConfig = false;
            // Checking and setting configSyncing together under configLock means only one fetch
            // thread is launched at a time.
            synchronized (configLock) {

                if(configSyncing) {

                    DeviceUtils.logDebug("Skipping config sync.");
                } else {

                    configSyncing = true;
                    syncConfig = true;
                }
            }

            if(syncConfig) {

                Thread configThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            UploadClient client = Quavabex.apiClient;
                            // A GET on appUrl with a 15 second connect and 10 second read timeout,
                            // sending the api key as Auth-token.
                            HttpURLConnection connection = (HttpURLConnection) new URL(client.serverConfig.appUrl).openConnection();
                            connection.setReadTimeout(10000);
                            connection.setConnectTimeout(15000);
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("Auth-token", client.credentials.apiKey);
                            connection.setUseCaches(false);
                            connection.setRequestMethod("GET");

                            // The body is decoded with the platform default charset and parsed as
                            // JSON; any failure here, including an HTTP error status from
                            // getInputStream, goes to the catch below and leaves the current
                            // settings in place.
                            String response = new String(UploadClient.readFully(connection.getInputStream()).toByteArray());
                            connection.disconnect();

                            UploadClient.RemoteSettings config = UploadClient.parseSettings(new JSONObject(response));
                            // The fetched settings replace the ones in memory first, then the
                            // cached copy on disk.
                            remoteConfig = config;

                            DeviceUtils.saveConfig(config);

                            ActivityTracker tracker = Quavabex.lifecycleTracker;
                            // The tracked activity is held by a weak reference, so one that has
                            // been collected is skipped; otherwise the tracker's StartTimerTask is
                            // run on that activity's UI thread.
                            if(tracker != null && tracker.activityRef != null) {

                                Activity activity = tracker.activityRef.get();
                                if(activity != null) {

                                    activity.runOnUiThread(tracker.new StartTimerTask());
                                }
                            }
                        } catch(Throwable t) {

                            DeviceUtils.logDebug("Error occurred while loading config: " + t.getMessage());
                        }

                        // Cleared after both success and failure, so a later start can fetch
                        // again.
                        synchronized (configLock) {

                            configSyncing = false;
                        }
                    }
                });

                configThread.start();
            }
        }

        // Resolve session id
        if(sessionId == null) {

            // Runs on every call, not only during setup, and also fills the id when setup had
            // already completed earlier.
            sessionId = resolveSessionId();
        }
    }

    /**
     * Only sets the shared flag; no event, sync or upload in this class checks it.
     */
    public static void pause() {

        paused = true;
    }

    public static void resume() {

        paused = false;
    }

    /**
     * Reuses the last row's session when that row is a screen or action row less than 10 seconds
     * old, otherwise returns a new random UUID. Example: a row stamped 100 read at 105000 ms gives
     * 105000 - 100000 = 5000, which is below 10000, so its session id is kept and currentScreen is
     * set from its column 30.
     */
    private static String resolveSessionId() {

        // Search for last inserted event
        EventDatabase db = eventStorage;
        // Columns are named col0 to col(columnCount - 1); the query reads all of them for the one
        // row with the highest id.
        List<String> columns = new ArrayList<>();
        for(int i = 0; i < db.columnCount; i++) {

            columns.add("col" + i);
        }

        Cursor cursor = db.database.query(
                false,
                "events",
                columns.toArray(new String[0]),
                null,
                null,
                null,
                null,
                "id DESC",
                "1"
        );

        List<String> values;
        if(cursor.moveToNext()) {

            values = new ArrayList<>();
            for(int i = 0; i < cursor.getColumnCount(); i++) {

                values.add(cursor.getString(i));
            }

            // The cursor is closed in both branches before the values are used.
            cursor.close();
        } else {

            values = null;
            cursor.close();
        }

        if(values != null) {

            DeviceUtils.logDebug("Considering last event..." + values);
            try {

                // Column 0 holds seconds while currentTimeMillis is in milliseconds, hence the
                // multiply by 1000 below.
                long timestamp = Long.valueOf(values.get(0));
                String type = values.get(1);
                String sessId = values.get(2);

                if (System.currentTimeMillis() - (timestamp * 1000) < 10000) {

                    // Only screen and action rows let a session continue; a stop row written by
                    // endSession, or any other type, leads to a new id.
                    if(type.equalsIgnoreCase("screen") || type.equalsIgnoreCase("action")) {

                        DeviceUtils.logDebug("Resume last event session id: " + sessId);

                        Quavabex.currentScreen = values.get(30);
                        return sessId;
                    }
                }
            }catch(Throwable t) {
                // ignore
            }
        }

        // Reached when the table is empty, the last row is too old or of another type, or reading
        // its values threw.
        String id = UUID.randomUUID().toString();
        DeviceUtils.logDebug("Generated fresh session id: " + id);
        return id;
    }

    /**
     * Stores the view in the tracker's list through a weak reference, so the list does not keep
     * views alive. A null view or a missing tracker does nothing, and a view already listed,
     * compared by identity, is not added again.
     */
    public static void markViewAsSensitive(View view) {

        if(view == null) {

            return;
        }

        if(Quavabex.lifecycleTracker != null) {

            ActivityTracker tracker = Quavabex.lifecycleTracker;
            for(WeakReference<View> reference : tracker.sensitiveViews) {

                if(reference.get() == view) {

                    // already marked
                    return;
                }
            }

            tracker.sensitiveViews.add(new WeakReference<>(view));
        }
    }

    /**
     * Finds the last entry whose referent is the same object and removes only that one entry;
     * references already cleared stay in the list.
     */
    public static void unmarkViewAsSensitive(View view) {

        if(view == null) {

            return;
        }

        if(Quavabex.lifecycleTracker != null) {

            ActivityTracker tracker = Quavabex.lifecycleTracker;
            int index = -1;
            for(int i = 0; i < tracker.sensitiveViews.size(); i++) {

                if(tracker.sensitiveViews.get(i).get() == view) {

                    index = i;
                }
            }

            if(index != -1) {

                tracker.sensitiveViews.remove(index);
            }
        }
    }

    /**
     * Returns the private preferences named packageName + "." + Config.prefix, or null when
     * neither Application lookup succeeds; each user setter returns silently on null.
     */
    private static SharedPreferences getPreferences() {

        Application application = DeviceUtils.getCurrentApplication();
        if(application == null) {

            application = DeviceUtils.getInitialApplication();
        }

        if(application == null) {

            return null;
        }

        return application.getSharedPreferences(application.getPackageName() + "." + Config.prefix, Context.MODE_PRIVATE);
    }

    /**
     * Writes a stop row, which parseEvent maps to session/end, then clears the screen and the
     * session. With sessionId null afterwards, addEvent, emitAction, the gesture emits and
     * emitOrientation drop their events until emitScreen or start resolves a session.
     */
    static void endSession() {

        // Built before the fields are cleared, so the stop row still carries the ending session's
        // id.
        List<String> eventItems = buildEvent("system", "stop");

        eventStorage.insert(eventItems.toArray(new String[0]));

        Quavabex.currentScreen = null;
        Quavabex.sessionId = null;
    }

    /**
     * Queues a query for up to syncSize rows on the storage executor, converts them to upload
     * events and keeps those from other sessions. It then posts them in one form request from a
     * new thread. Rows of the current session stay stored until a sync runs after the session id
     * has changed.
     */
    static void syncEvents() {

        DeviceUtils.logDebug("Sync signal sent: " + Quavabex.syncing + " sessionId: " + Quavabex.sessionId);

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely (syncTik).");
                return;
            }
        }

        // The batch size is taken from Config.maxNameLength; a value of zero or less becomes 500.
        int syncSize = Config.maxNameLength;
        if (syncSize <= 0) {

            syncSize = 500;
        }

        // Whoever finds syncing false claims it here; every other caller returns until the flag is
        // released.
        synchronized (syncLock) {

            if(syncing) {

                DeviceUtils.logDebug("Skipping events upload.");
                return;
            } else {

                syncing = true;
            }
        }

        DeviceUtils.logDebug("Starting sync tik with size: " + syncSize);

        // Captured now, so rows are filtered against the session that was current when the sync
        // began. When it is null, as after endSession, no row matches and every parsed row is a
        // candidate.
        final String currentSessionId = Quavabex.sessionId;

        EventDatabase storage = eventStorage;

        EventDatabase.QueryCallback callback = new EventDatabase.QueryCallback() {
            // Runs once the QueryTask has loaded its rows, each row being the list of column
            // strings.
            @Override
            public void onRowsLoaded(final List<List<String>> rows) {

                DeviceUtils.logDebug("Continuing sync tik with results count: " + rows.size());

                List<UploadClient.LogEvent> combinedEntries = new ArrayList<>();
                for(List<String> item : rows) {

                    // parseEvent returns null for short rows and unknown types, so those rows are
                    // not uploaded.
                    UploadClient.LogEvent entry = Quavabex.parseEvent(item);
                    if(entry != null) {

                        combinedEntries.add(entry);
                    }
                }

                // Position in combinedEntries of the first session start row from another session;
                // it stays -1 when there is none.
                int startIndex = -1;

                final List<UploadClient.LogEvent> unsentEntries = new ArrayList<>();

                for(int i = 0; i < combinedEntries.size(); i++) {

                    final UploadClient.LogEvent entry = combinedEntries.get(i);

                    // check if session id of this element is different that current session id
                    if(!entry.sessionId.equalsIgnoreCase(currentSessionId)) {

                        // Only a start row from another session can set startIndex, and only the
                        // first one found does.
                        if(entry.eventType.equalsIgnoreCase("session") &&
                                entry.eventName.equalsIgnoreCase("start")) {

                            if(startIndex == -1) {

                                startIndex = i;
                            }
                        }

                        // Each entry whose session id differs, ignoring case, is collected
                        // whatever its type.
                        unsentEntries.add(entry);
                    }
                }

                // remove all events before closest start session
                final List<UploadClient.LogEvent> toUpload = new ArrayList<>();
                // Entries of unsentEntries at positions at or after startIndex are kept; with
                // startIndex at -1 all are kept. Example: combinedEntries [A/start, A/screen,
                // current/screen] gives startIndex 0 and unsentEntries [A/start, A/screen], and
                // both go into toUpload.
                for(int i = 0; i < unsentEntries.size(); i++) {

                    if(i >= startIndex) {

                        toUpload.add(unsentEntries.get(i));
                    }
                }

                // With nothing to send, no upload thread will release the flag, so it is released
                // here.
                if(toUpload.isEmpty()) {

                    DeviceUtils.logDebug("Pausing sync. There is nothing to upload.");

                    synchronized (syncLock) {

                        syncing = false;
                    }
                    return;
                }

                Thread uploadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            DeviceUtils.logDebug("Uploading events...");

                            UploadClient client = Quavabex.apiClient;
                            UploadClient.DeviceInfo info = Quavabex.deviceInfo;

                            Map<String, String> formFields = new HashMap<>();
                            // Each event's fields come from buildLogParams with its position i and
                            // are merged into one map; a key produced twice keeps the later value.
                            for(int i = 0; i < toUpload.size(); i++) {

                                Map<String, String> eventFields = UploadClient.buildLogParams(toUpload.get(i), i, info);
                                DeviceUtils.logDebug("row: " + toUpload.get(i).eventType + "   " + toUpload.get(i).eventName);
                                formFields.putAll(eventFields);
                            }

                            // The merged map becomes one x-www-form-urlencoded body encoded as
                            // UTF-8.
                            byte[] body = UploadClient.buildQueryString(formFields).getBytes(Charset.forName("UTF-8"));

                            URLConnection urlConnection = new URL(client.serverConfig.loggingUrl).openConnection();
                            // A connection that is not HTTP is turned into an IOException so it
                            // takes the same failure path as a network error.
                            if(!(urlConnection instanceof HttpURLConnection)) {

                                throw new IOException();
                            }

                            HttpURLConnection connection = (HttpURLConnection) urlConnection;
                            connection.setReadTimeout(10000);
                            connection.setConnectTimeout(15000);
                            connection.setRequestProperty("Accept", "application/json");
                            // The events upload sends apiSecret as Auth-token; start fills it with
                            // the same api key.
                            connection.setRequestProperty("Auth-token", client.credentials.apiSecret);
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            connection.setUseCaches(false);
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            connection.setRequestMethod("POST");

                            OutputStream outputStream = connection.getOutputStream();
                            outputStream.write(body);
                            outputStream.flush();
                            outputStream.close();

                            // Only status 200 counts as success. Any other code reads the error
                            // body into the message and throws before the delete below, so the
                            // stored rows remain for a later sync.
                            int responseCode = connection.getResponseCode();
                            if(responseCode != 200) {

                                String errorBody = null;
                                try {

                                    ByteArrayOutputStream errorStream = UploadClient.readFully(connection.getErrorStream());
                                    errorBody = new String(errorStream.toByteArray());
                                } catch(Throwable e) {

                                    e.printStackTrace();
                                }

                                connection.disconnect();
                                throw new IOException("Server returned error: " + responseCode + ". [" + errorBody + "]");
                            }

                            connection.disconnect();

                            DeviceUtils.logDebug("Upload successful. Deleting events from local db... (" + rows.size() + ")");

                            // Deletion is queued on the storage executor and is given the count of
                            // unsentEntries; the callback only logs.
                            EventDatabase db = Quavabex.eventStorage;
                            db.executor.submit(db.new DeleteTask(unsentEntries.size(), new EventDatabase.DeleteCallback() {
                                @Override
                                public void onDeleted() {

                                    DeviceUtils.logDebug("...deleted!");
                                }
                            }));
                        }catch(Throwable t) {

                            DeviceUtils.logDebug("Failed to upload events with error: " + t.getMessage());
                        }

                        // Released after both success and failure so the next syncEvents call can
                        // claim a batch.
                        synchronized (syncLock) {

                            syncing = false;
                        }
                    }
                });

                uploadThread.start();
            }
        };

        // The query is queued on the storage executor, and the callback above runs when it
        // completes.
        storage.executor.submit(storage.new QueryTask(syncSize, callback));
    }

    /**
     * Delegates to DeviceUtils with the current remote settings, which may still be null.
     */
    static boolean isRemotelyStopped() {

        return DeviceUtils.isStopped(remoteConfig);
    }

    /**
     * Stored under userId without the user- prefix, so it goes into column 5 of each row and not
     * into the properties JSON. A null value removes it, and any other value is cut by
     * truncateString.
     */
    public static void setUserId(String userId) {

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return;
        }

        if (userId == null) {

            sharedPreferences.edit().remove("userId").apply();
        } else {

            sharedPreferences.edit().putString("userId", DeviceUtils.truncateString(userId)).apply();
        }
    }

    /**
     * The name goes through sanitizeName and is stored as "user-" + name, which puts it into the
     * properties JSON of every later row. A null name is ignored, a null value removes the
     * property, and any other value is stored as its toString cut by truncateString.
     */
    public static void setUserProperty(String name, Object value) {

        if(name == null) {

            return;
        }

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return;
        }

        name = DeviceUtils.sanitizeName(name);

        if(value == null) {

            // clear value
            sharedPreferences.edit().remove("user-" + name).apply();
        } else {

            String stringValue = value.toString();
            sharedPreferences.edit().putString("user-" + name, DeviceUtils.truncateString(stringValue)).apply();
        }
    }

    /**
     * Applies the same rules as setUserProperty to each entry, each as a separate edit and apply;
     * a null map is ignored.
     */
    public static void setUserProperties(Map<String, Object> properties) {

        if(properties == null) {

            return;
        }

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return;
        }

        for(String key : properties.keySet()) {

            // The value is read with the key as given, before the key is sanitized for storage.
            Object value = properties.get(key);

            key = DeviceUtils.sanitizeName(key);

            if(value == null) {

                // clear value
                sharedPreferences.edit().remove("user-" + key).apply();
            } else {

                String valueString = value.toString();
                sharedPreferences.edit().putString("user-" + key, DeviceUtils.truncateString(valueString)).apply();
            }
        }
    }

    public static void removeUserProperty(String name) {

        if(name == null) {

            return;
        }

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return;
        }

        name = DeviceUtils.sanitizeName(name);

        sharedPreferences.edit().remove("user-" + name).apply();
    }

    /**
     * The four numbers are stored as text under user- keys, so they travel with every later row as
     * ordinary properties, apart from the device location in columns 6 to 8.
     */
    public static void setLocation(double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy) {

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return;
        }

        sharedPreferences.edit()
                .putString("user-Latitude", String.valueOf(latitude))
                .putString("user-Longitude", String.valueOf(longitude))
                .putString("user-HAccuracy", String.valueOf(horizontalAccuracy))
                .putString("user-VAccuracy", String.valueOf(verticalAccuracy))
                .apply();
    }

    /**
     * Reads the stored text, with "0" when the key is absent, adds the increment and stores the
     * sum as text. Example: stored "5" plus 1 gives 6.0, written back as "6.0". A stored value
     * that is not numeric makes parseDouble throw NumberFormatException to the caller.
     */
    public static void incUserProperty(String name, double increment) {

        if(name == null) {

            return;
        }

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return;
        }

        name = DeviceUtils.sanitizeName(name);

        String value = sharedPreferences.getString("user-" + name, "0");
        if(value == null) {

            return;
        }

        double oldValue = Double.parseDouble(value);
        double newValue = oldValue + increment;

        sharedPreferences.edit().putString("user-" + name, String.valueOf(newValue)).apply();
    }

    /**
     * Stored as given, without truncation, under user-LocationDescription.
     */
    public static void setLocationDescription(String description) {

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return;
        }

        sharedPreferences.edit().putString("user-LocationDescription", description).apply();
    }

    /**
     * Screens reported by the app are recorded with source client.
     */
    public static void startScreen(String screenName) {

        emitScreen(screenName, "client");
    }

    /**
     * Records a screen change. Unlike the other emits it needs no session id beforehand: when the
     * session or the current screen is missing, it resolves a session if needed and writes a start
     * row before the screen row.
     */
    static void emitScreen(String screenName, String eventSource) {

        if(screenName == null) {

            return;
        }

        if(!started) {

            // Component is not ready
            DeviceUtils.logDebug("Trying to emit start screen action without internal components ready.");
            return;
        }

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely (startScreen).");
                return;
            }
        }

        // Compare with current screen
        if(currentScreen != null) {

            // Only changes are recorded, and the comparison ignores case, so Home after home
            // writes nothing.
            if(currentScreen.equalsIgnoreCase(screenName)) {

                // track only changes
                return;
            }
        }

        // A start row is written whenever there is no current screen, so the first screen of a
        // session, including the first after endSession, is preceded by one.
        if(sessionId == null || Quavabex.currentScreen == null) {

            if(sessionId == null) {

                sessionId = resolveSessionId();
            }

            List<String> eventItems = buildEvent(eventSource, "start");

            eventStorage.insert(eventItems.toArray(new String[0]));
        }

        // currentScreen is updated before the row is built, and the screen row carries the name in
        // column 30.
        Quavabex.currentScreen = screenName;

        List<String> eventItems = buildEvent(eventSource, "screen");

        // Longer names are cut to Config.maxNameLength characters; with a limit of 10,
        // SettingsPage1 is stored as SettingsPa.
        eventItems.add(screenName.substring(0, Math.min(screenName.length(), Config.maxNameLength)));

        eventStorage.insert(eventItems.toArray(new String[0]));
    }

    /**
     * Writes an event row with the cut name in column 30 and no properties. It needs started and a
     * session id, so after endSession it drops events until a session is resolved again.
     */
    public static void addEvent(String action) {

        String eventSource = "client";

        if(action == null) {

            return;
        }

        if(!started) {

            // Component is not ready
            DeviceUtils.logDebug("Trying to emit action without internal components ready.");
            return;
        }

        if(sessionId == null) {

            DeviceUtils.logDebug("Trying to emit action without session id ready.");
            return;
        }

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely (addEvent).");
                return;
            }
        }

        List<String> eventItems = buildEvent(eventSource, "event");

        eventItems.add(action.substring(0, Math.min(action.length(), Config.maxNameLength)));

        eventStorage.insert(eventItems.toArray(new String[0]));
    }

    /**
     * Adds the properties after the name as key/value pairs starting at column 31, with every key
     * and value cut to Config.maxNameLength characters. A null value is written as "", which
     * parseProperties drops.
     */
    public static void addEvent(String action, Map<String, Object> properties) {

        String eventSource = "client";

        if(action == null) {

            return;
        }

        if(!started) {

            // Component is not ready
            DeviceUtils.logDebug("Trying to emit action without internal components ready.");
            return;
        }

        if(sessionId == null) {

            DeviceUtils.logDebug("Trying to emit action without session id ready.");
            return;
        }

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely (addEvent).");
                return;
            }
        }

        List<String> eventItems = buildEvent(eventSource, "event");

        eventItems.add(action.substring(0, Math.min(action.length(), Config.maxNameLength)));

        if(properties != null) {

            // Pairs are appended in the map's own iteration order; empty keys are skipped because
            // parseProperties stops reading at the first empty key.
            for(String key : properties.keySet()) {

                Object value = properties.get(key);
                // A null value still takes its slot as "", so keys and values stay paired in
                // alternate columns.
                String stringValue = value == null ? "" : value.toString();
                if(key.isEmpty()) {

                    // ignore empty keys
                    continue;
                }

                eventItems.add(key.substring(0, Math.min(key.length(), Config.maxNameLength)));
                eventItems.add(stringValue.substring(0, Math.min(stringValue.length(), Config.maxNameLength)));
            }
        }

        eventStorage.insert(eventItems.toArray(new String[0]));
    }

    /**
     * Records an action with source client and no properties.
     */
    public static void addScreenAction(String action) {

        emitAction(action, null, "client");
    }

    public static void addScreenAction(String action, Map<String, Object> properties) {

        emitAction(action, properties, "client");
    }

    /**
     * Same row layout as addEvent with properties, but typed action, which parseEvent keeps as
     * action; with null properties only the name is added.
     */
    static void emitAction(String action, Map<String, Object> properties, String eventSource) {

        if(action == null) {

            return;
        }

        if(!started) {

            // Component is not ready
            DeviceUtils.logDebug("Trying to emit action without internal components ready.");
            return;
        }

        if(sessionId == null) {

            DeviceUtils.logDebug("Trying to emit action without session id ready.");
            return;
        }

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely.");
                return;
            }
        }

        List<String> eventItems = buildEvent(eventSource, "action");

        eventItems.add(action.substring(0, Math.min(action.length(), Config.maxNameLength)));

        if(properties != null) {

            for(String key : properties.keySet()) {

                Object value = properties.get(key);
                String stringValue = value == null ? "" : value.toString();
                if(key.isEmpty()) {

                    // ignore empty keys
                    continue;
                }

                eventItems.add(key.substring(0, Math.min(key.length(), Config.maxNameLength)));
                eventItems.add(stringValue.substring(0, Math.min(stringValue.length(), Config.maxNameLength)));
            }
        }

        eventStorage.insert(eventItems.toArray(new String[0]));
    }

    /**
     * Records touch-down coordinates in columns 30 and 31; parseEvent turns them into a motion
     * event with left and top.
     */
    static void emitGestureDown(int x, int y) {

        if(!started) {

            // Component is not ready
            DeviceUtils.logDebug("Trying to emit action without internal components ready.");
            return;
        }

        if(sessionId == null) {

            DeviceUtils.logDebug("Trying to emit action without session id ready.");
            return;
        }

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely.");
                return;
            }
        }

        List<String> eventItems = buildEvent("system", "gesture_down");

        eventItems.add(String.valueOf(x));
        eventItems.add(String.valueOf(y));

        eventStorage.insert(eventItems.toArray(new String[0]));
    }

    /**
     * Counterpart for touch-up, with the same checks and the same column layout.
     */
    static void emitGestureUp(int x, int y) {

        if(!started) {

            // Component is not ready
            DeviceUtils.logDebug("Trying to emit action without internal components ready.");
            return;
        }

        if(sessionId == null) {

            DeviceUtils.logDebug("Trying to emit action without session id ready.");
            return;
        }

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely.");
                return;
            }
        }

        List<String> eventItems = buildEvent("system", "gesture_up");

        eventItems.add(String.valueOf(x));
        eventItems.add(String.valueOf(y));

        eventStorage.insert(eventItems.toArray(new String[0]));
    }

    /**
     * Called from the component callback registered in start. Portrait and landscape are written
     * by name and any other value becomes "undefined"; parseEvent reports the row as an action
     * named orientation.
     */
    static void emitOrientation(int orientation) {

        if(!started) {

            // Component is not ready
            DeviceUtils.logDebug("Trying to emit action without internal components ready.");
            return;
        }

        if(sessionId == null) {

            DeviceUtils.logDebug("Trying to emit action without session id ready.");
            return;
        }

        // Check if sdk is stopped
        if(remoteConfig != null) {

            if(remoteConfig.stop != null && remoteConfig.stop.intValue() == 1) {

                DeviceUtils.logDebug("SDK stop remotely.");
                return;
            }
        }

        List<String> eventItems = buildEvent("system", "orientation");

        switch (orientation) {

            case Configuration.ORIENTATION_PORTRAIT:
                eventItems.add("portrait");
                break;
            case Configuration.ORIENTATION_LANDSCAPE: {

                eventItems.add("landscape");
                break;
            }
            default:
                eventItems.add("undefined");
        }

        eventStorage.insert(eventItems.toArray(new String[0]));
    }

    /**
     * Reads the id set through setUserId, or null when none is stored or no preferences are
     * available.
     */
    static String getStoredUserId() {

        SharedPreferences sharedPreferences = getPreferences();
        if (sharedPreferences == null) {

            return null;
        }

        return sharedPreferences.getString("userId", null);
    }

    /**
     * Builds the fixed prefix of every row: 14 filled columns (0 to 13), then blanks up to 30
     * items, so the payload of any event type starts at column 30. Example: a screen row is these
     * 30 items followed by the name at index 30.
     */
    private static List<String> buildEvent(String eventSource, String eventType) {

        List<String> eventItems = new ArrayList<>();

        String userId = getStoredUserId();
        if(userId == null) {

            userId = "";
        }

        // insert time
        eventItems.add(String.valueOf(System.currentTimeMillis() / 1000));
        // event type
        eventItems.add(eventType);
        // session id
        eventItems.add(Quavabex.sessionId);
        // event source
        eventItems.add(eventSource);
        // client id
        eventItems.add(Quavabex.installId);
        // user id
        eventItems.add(userId);

        // A missing location leaves columns 6 to 8 empty rather than dropping them, so later
        // columns keep their positions.
        Location lastLocation = DeviceUtils.getLastKnownLocation();
        if(lastLocation == null) {

            // latitude
            eventItems.add("");
            // longitude
            eventItems.add("");
            // accuracy
            eventItems.add("");
        } else {

            eventItems.add(String.valueOf(lastLocation.getLatitude()));
            eventItems.add(String.valueOf(lastLocation.getLongitude()));
            eventItems.add(String.valueOf(lastLocation.getAccuracy()));
        }

        Integer batteryLevel = DeviceUtils.getBatteryLevel();
        if(batteryLevel == null) {

            eventItems.add("");
        } else {

            eventItems.add(String.valueOf(batteryLevel));
        }

        String networkType = DeviceUtils.getNetworkType();
        if(networkType == null) {

            eventItems.add("");
        } else {

            eventItems.add(networkType);
        }

        // Column 11 is the heap in use, total minus free memory, in bytes.
        eventItems.add(String.valueOf(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        // The sampler is read on every call; its value is dropped when negative, and on the first
        // call in any case.
        int cpuUsage = CpuUsage.calculateUsage(CpuUsage.readCpuUsage());
        if(cpuUsage < 0 || cpuUsageUnknown) {

            eventItems.add("");
            cpuUsageUnknown = false;
        } else {

            eventItems.add(String.valueOf(cpuUsage));
        }

        // get properties
        SharedPreferences sharedPreferences = getPreferences();
        // Only keys starting with user- are copied, so userId and the install id key stay out of
        // the JSON; null values are skipped.
        Map<String, ?> properties = sharedPreferences.getAll();
        if(properties != null) {

            Map<String, Object> propertiesMap = new HashMap<>();
            for(String key : properties.keySet()) {

                if (key.startsWith("user-")) {

                    Object value = properties.get(key);
                    if (value != null) {

                        propertiesMap.put(key, value);
                    }
                }
            }

            try {

                // Column 13 holds the properties as JSON text with their full user- keys, or "" if
                // building the JSON fails.
                eventItems.add(new JSONObject(propertiesMap).toString());
            } catch(Throwable ignored) {

                eventItems.add("");
            }
        } else {

            eventItems.add("");
        }

        // fill empty spaces
        int c = 30 - eventItems.size();
        // Pads to 30 items: with 14 in use, 16 blanks are added.
        for(int i = 0; i < c; i++) {

            eventItems.add("");
        }

        return eventItems;
    }

    /**
     * Turns a stored row back into an upload event. Rows with fewer than 50 values and rows of an
     * unknown type return null, and a non-numeric column 0 throws NumberFormatException.
     */
    static UploadClient.LogEvent parseEvent(List<String> row) {

        if(row.size() < 50) {

            return null;
        }

        long timestamp = Long.valueOf(row.get(0));
        String eventType = row.get(1);
        String sessionId = row.get(2);
        String source = row.get(3);
        String installId = row.get(4);
        String userId = row.get(5);
        String latitude = row.get(6);
        String longitude = row.get(7);
        String accuracy = row.get(8);
        String battery = row.get(9);
        String networkType = row.get(10);
        String allocatedMemory = row.get(11);
        String cpuUsage = row.get(12);
        String propertiesJson = row.get(13);

        Map<String, String> properties = new HashMap<>();
        // Property keys lose the five-character user- prefix, e.g. user-Latitude becomes Latitude,
        // and each value is converted with String.valueOf. Empty or malformed JSON leaves the map
        // empty.
        try {
            JSONObject o = new JSONObject(propertiesJson);
            Iterator<String> it = o.keys();
            while(it.hasNext()) {

                String key = it.next();
                String newKey = key.substring("user-".length());
                Object value = o.get(key);
                if(value instanceof String) {

                    properties.put(newKey, (String) value);
                } else if(value instanceof Integer) {

                    properties.put(newKey, String.valueOf(value));
                } else if(value instanceof Double) {

                    properties.put(newKey, String.valueOf(value));
                } else if(value instanceof Float) {

                    properties.put(newKey, String.valueOf(value));
                } else {

                    properties.put(newKey, String.valueOf(value));
                }
            }
        }catch(Throwable t) {
            // ignore malformed properties
        }

        UploadClient.LogEvent event = new UploadClient.LogEvent();
        event.origin = source;
        event.user = installId;
        event.userId = userId;
        // Seconds are turned back into milliseconds and formatted as yyyy-MM-dd HH:mm:ss.
        event.userTime = dateFormat.format(new Date(timestamp * 1000));
        event.sessionId = sessionId;
        event.batteryLevel = battery;
        event.locationAccuracy = accuracy;
        event.locationLatitude = latitude;
        event.locationLongitude = longitude;
        event.connectionType = networkType;
        event.allocatedMemory = allocatedMemory;
        event.cpuUsage = cpuUsage;
        event.userProperties = properties;

        // Stored types map to upload type and name: stop, start and crash become session events;
        // screen, action and event keep their type with column 30 as name; gestures become motion;
        // orientation becomes action.
        if(eventType.equalsIgnoreCase("stop")) {

            event.eventType = "session";
            event.eventName = "end";
        } else if(eventType.equalsIgnoreCase("start")) {

            event.eventType = "session";
            event.eventName = "start";
        } else if(eventType.equalsIgnoreCase("crash")) {

            event.eventType = "session";
            event.eventName = "crash";

            Map<String, String> props = new HashMap<>();
            props.put("name", row.get(30));
            props.put("stack", row.get(31));

            event.data = props;
        } else if(eventType.equalsIgnoreCase("screen")) {

            event.eventType = "screen";
            event.eventName = row.get(30);
        } else if(eventType.equalsIgnoreCase("action")) {

            event.eventType = "action";
            event.eventName = row.get(30);
            // Action and event rows take their properties from column 31 onward through
            // parseProperties.
            event.data = parseProperties(row);
        } else if(eventType.equalsIgnoreCase("event")) {

            event.eventType = "event";
            event.eventName = row.get(30);
            event.data = parseProperties(row);
        } else if(eventType.equalsIgnoreCase("gesture_down")) {

            event.eventType = "motion";
            event.eventName = "gesture_down";

            String x = row.get(30);
            String y = row.get(31);

            Map<String, String> props = new HashMap<>();
            props.put("left", x);
            props.put("top", y);

            event.data = props;
        } else if(eventType.equalsIgnoreCase("gesture_up")) {

            event.eventType = "motion";
            event.eventName = "gesture_up";

            String x = row.get(30);
            String y = row.get(31);

            Map<String, String> props = new HashMap<>();
            props.put("left", x);
            props.put("top", y);

            event.data = props;
        } else if(eventType.equalsIgnoreCase("orientation")) {

            event.eventType = "action";
            event.eventName = "orientation";

            String orientation = row.get(30);

            Map<String, String> props = new HashMap<>();
            props.put("orientation", orientation);

            event.data = props;
        } else {

            // unknown event type
            return null;
        }

        return event;
    }

    /**
     * Reads key and value pairs from column 31 in steps of 2 and stops at the first empty key.
     * Pairs with an empty value are skipped, and a key in the last column with no value after it
     * is ignored. Example: [31]=color, [32]=red, [33]=size, [34]="", [35]="" gives {color=red}.
     */
    private static Map<String, String> parseProperties(List<String> items) {

        Map<String, String> properties = new HashMap<>();

        for(int i = 31; i < items.size(); i = i + 2) {

            if(items.get(i).length() > 0) {

                if(i + 1 < items.size()) {

                    String key = items.get(i);
                    String value = items.get(i + 1);

                    if(value.length() > 0) {

                        properties.put(key, value);
                    }
                } else {

                    // ignore
                    continue;
                }
            } else {

                // stop iteration on empty key
                break;
            }
        }

        return properties;
    }

    /**
     * Returns true as soon as an upload task is queued, before it runs, and false when not
     * started, with no remote settings, when stop is 1, or when takeScreenshot is not 1. The file
     * is named s_ plus the md5 of the screen name, so a screen whose file is already in the
     * directory is not uploaded again.
     */
    static boolean uploadScreenshot(final String directory, final Bitmap bitmap, final String screenName, final String sessionId) {

        if(!started) {

            return false;
        }

        final UploadClient.RemoteSettings config = remoteConfig;
        if(config == null) {

            // ignore
            return false;
        }

        // Check if sdk is stopped
        if(config.stop != null) {

            if(config.stop.intValue() == 1) {

                return false;
            }
        }

        if(config.takeScreenshot != null) {

            if(config.takeScreenshot.intValue() == 1) {

                uploadExecutor.submit(new Runnable() {
                    @Override
                    public void run() {

                        DeviceUtils.logDebug("Uploading screen for (" + screenName + ") .... ");
                        File f = null;
                        try {

                            String name = DeviceUtils.md5(screenName);
                            f = new File(directory, "s_" + name + ".jpg");
                            // The return still passes through the finally block, which recycles
                            // the bitmap.
                            if(f.exists()) {

                                // don't upload twice
                                return;
                            }

                            // The JPEG is written to disk first because the upload is given the
                            // file path, not the bitmap.
                            FileOutputStream outputStream = new FileOutputStream(f);
                            // Bitmap.compress takes the JPEG quality as a value from 0 to 100.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, Config.screenshotQuality, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            bitmap.recycle();

                            UploadClient.ScreenLog log = new UploadClient.ScreenLog();
                            log.osType = UploadClient.ScreenLog.ScreenOsType.ANDROID;
                            log.appIdentifier = DeviceUtils.getPackageName(DeviceUtils.getApplication());
                            log.appVersion = DeviceUtils.getAppVersion(DeviceUtils.getApplication());
                            log.sessionId = sessionId;
                            log.filePath = f.getAbsolutePath();
                            log.screenName = screenName;
                            log.user = Quavabex.installId;
                            log.userId = Quavabex.getStoredUserId();
                            log.deviceModel = Quavabex.deviceInfo.deviceModel;
                            log.deviceVersion = Quavabex.deviceInfo.deviceVersion;
                            // App, bucket and client ids come from the settings captured when the
                            // call was made, not from any fetched later.
                            log.appId = String.valueOf(config.id);
                            log.bucketName = config.bucketName;
                            log.clientId = String.valueOf(config.clientId);

                            apiClient.uploadScreenLog(log);

                            DeviceUtils.logDebug("Upload screen successful: " + screenName);
                        } catch(Throwable t) {

                            // On failure the file is removed, so a later call for the same screen
                            // is not stopped by the exists check.
                            if(f != null) {

                                f.delete();
                            }

                            DeviceUtils.logDebug("Upload screen error: " + t.getMessage());
                        }finally {

                            // Recycled here so the bitmap is released on every path through the
                            // task.
                            bitmap.recycle();
                        }
                    }
                });
                return true;
            }
        }

        return false;
    }

    /**
     * Scans filesDir/quavabex/<sessionId>/ for every session except the current one. It encodes the
     * JPEG screenshots of each session into one MP4 and uploads it when the network is allowed.
     * All of the work runs on fileExecutor.
     */
    static void processPendingVideos() {

        if(!started) {

            DeviceUtils.logDebug("Trying to schedule video files processing but internal components are not ready.");
            return;
        }

        fileExecutor.submit(new Runnable() {
            @Override
            public void run() {

                DeviceUtils.logDebug("Starting screenshots encoding task....");

                Application application = DeviceUtils.getApplication();
                if(application == null) {

                    DeviceUtils.logDebug("Task stop. Could not find application object.");
                    return;
                }

                // Each subdirectory of filesDir/quavabex is named after a session id, and the
                // crash handler writes marker.crash into the current session's one.
                String directoryPath = application.getFilesDir().getAbsoluteFile() + File.separator + "quavabex";

                File f = new File(directoryPath);
                if(!f.exists() || !f.isDirectory()) {

                    DeviceUtils.logDebug("Task stop. Could not find directory (or it's a file):" + f.getAbsolutePath());
                    return;
                }

                File[] firstLevelDirectories = f.listFiles();
                if(firstLevelDirectories == null) {

                    DeviceUtils.logDebug("Listing session directories retunred null.");
                    return;
                }

                // directory contains one directory for each session
                for(final File sessionDir : firstLevelDirectories) {

                    DeviceUtils.logDebug("Processing: " + sessionDir.getAbsolutePath() + "...");

                    final String sessionPath = sessionDir.getAbsolutePath();

                    // The current session's directory is skipped, with case ignored; when there is
                    // no current session, no directory is skipped.
                    if(sessionDir.getName().equalsIgnoreCase(Quavabex.sessionId)) {

                        // skip current session dir
                        DeviceUtils.logDebug("Skip " + sessionDir.getAbsolutePath() + ". It's the current session.");
                        continue;
                    }

                    try {

                        if(sessionDir.isDirectory()) {

                            ArrayList<File> fileList = new ArrayList<>(Arrays.asList(sessionDir.listFiles()));
                            if(fileList.isEmpty()) {

                                DeviceUtils.logDebug("Did not find any files at : " + sessionDir.getAbsolutePath());
                                continue;
                            }

                            // A lone .mp4 means encoding finished in an earlier pass, so only its
                            // upload is queued, and only when the settings allow network use.
                            if(fileList.size() == 1) {

                                if(fileList.get(0).getName().endsWith(".mp4")) {

                                    DeviceUtils.logDebug("Found one mp4 file. Encoding is done for " + sessionDir.getAbsolutePath());

                                    if(!DeviceUtils.isNetworkAllowed(Quavabex.remoteConfig)) {

                                        continue;
                                    }

                                    // The upload runs as a later task on fileExecutor and lists
                                    // the directory again, uploading only if it still holds
                                    // exactly one .mp4.
                                    fileExecutor.submit(new Runnable() {
                                        @Override
                                        public void run() {

                                            DeviceUtils.logDebug("Trying to upload session video: " + sessionPath);

                                            UploadClient.RemoteSettings config = Quavabex.remoteConfig;
                                            if(config == null) {

                                                DeviceUtils.logDebug("Can't upload session video without remote config object.");
                                                return;
                                            }

                                            File f = new File(sessionPath);
                                            File[] files = f.listFiles();
                                            if(files == null) {

                                                // do not notify in logs
                                                return;
                                            }

                                            if(files.length == 1) {

                                                if(files[0].getName().endsWith(".mp4")) {

                                                    File mp4File = files[0];

                                                    DeviceUtils.logDebug("Found MP4 file: " + mp4File.getAbsolutePath());

                                                    String sessId = f.getName();
                                                    String fileName = mp4File.getName().replace(".mp4", "");

                                                    // A name of the form start-end-mark splits into
                                                    // three parts: mark crash selects the crash media
                                                    // type, and the first two parts become start and end
                                                    // times. Example: 1000-1005-crash gives start 1000,
                                                    // end 1005 and type CRASH.
                                                    String[] parts = fileName.split("-");
                                                    if(parts.length >= 3) {

                                                        try {

                                                            UploadClient.MediaUpload mediaItem = new UploadClient.MediaUpload();
                                                            if(parts[2].equalsIgnoreCase("crash")) {

                                                                mediaItem.mediaType = UploadClient.MediaUpload.MediaType.CRASH;
                                                            } else {

                                                                mediaItem.mediaType = UploadClient.MediaUpload.MediaType.NORMAL;
                                                            }
                                                            mediaItem.osType = UploadClient.MediaUpload.OsType.ANDROID;
                                                            mediaItem.appIdentifier = DeviceUtils.getPackageName(DeviceUtils.getApplication());
                                                            mediaItem.appVersion = DeviceUtils.getAppVersion(DeviceUtils.getApplication());
                                                            mediaItem.sessionId = sessId;
                                                            mediaItem.filePath = mp4File.getAbsolutePath();
                                                            mediaItem.user = Quavabex.installId;
                                                            mediaItem.userId = Quavabex.getStoredUserId();
                                                            mediaItem.deviceModel = Quavabex.deviceInfo.deviceModel;
                                                            mediaItem.deviceVersion = Quavabex.deviceInfo.deviceVersion;
                                                            mediaItem.startTime = Long.parseLong(parts[0]);
                                                            mediaItem.endTime = Long.parseLong(parts[1]);
                                                            mediaItem.appId = String.valueOf(config.id);
                                                            mediaItem.bucketName = config.bucketName;
                                                            mediaItem.clientId = String.valueOf(config.clientId);

                                                            apiClient.uploadMedia(mediaItem);

                                                            DeviceUtils.logDebug("Successfully uploaded session video: " + mp4File.getAbsolutePath() + ". Deleting directory....");

                                                            // After a successful upload the files and then the
                                                            // emptied directory are deleted; if uploadMedia
                                                            // throws, nothing is deleted and a later scan finds
                                                            // the .mp4 again.
                                                            for (File s : files) {

                                                                s.delete();
                                                            }

                                                            f.delete();

                                                            DeviceUtils.logDebug("Deleting " + mp4File.getAbsolutePath() + " done.");
                                                        } catch (Throwable t) {

                                                            DeviceUtils.logDebug("Error occurred while pre-processing and uploading video: " + t.getMessage());
                                                        }
                                                    } else {

                                                        DeviceUtils.logDebug("Found invalid file at: " + mp4File.getAbsolutePath());
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    // A directory that already holds its video is not encoded
                                    // again.
                                    continue;
                                }
                            }

                            // Any directory not handled above is encoded: its .jpg files are
                            // collected, and marker.crash sets the crash flag.
                            boolean crashed = false;
                            final ArrayList<File> jpgFiles = new ArrayList<>();
                            for(File file : fileList) {

                                if(file.getName().endsWith(".jpg")) {

                                    jpgFiles.add(file);
                                }

                                if(file.getName().equalsIgnoreCase("marker.crash")) {

                                    crashed = true;
                                }
                            }

                            // Sorted by file name so the first and last entries give the time
                            // range.
                            Collections.sort(jpgFiles, new Comparator<File>() {

                                @Override
                                public int compare(File o1, File o2) {

                                    return o1.getName().compareTo(o2.getName());
                                }
                            });

                            // The part before the first underscore of a screenshot name is taken
                            // as a number. A directory with no .jpg files throws at get(0), and a
                            // non-numeric part throws when parsed; the catch below logs either and
                            // moves to the next directory.
                            String[] firstParts = jpgFiles.get(0).getName().split("_");
                            if(firstParts.length <= 0) {

                                continue;
                            }

                            String[] lastParts = jpgFiles.get(jpgFiles.size() - 1).getName().split("_");
                            if(lastParts.length <= 0) {

                                continue;
                            }

                            // Example: screenshots 1000_a.jpg and 1005_b.jpg give start 1000 and
                            // end 1005.
                            final long start = Long.parseLong(firstParts[0]);
                            final long end = Long.parseLong(lastParts[0]);

                            DeviceUtils.logDebug("Found start & end values: " + start + " / " + end);

                            final boolean finalCrashed = crashed;
                            // Encoding is queued behind the running scan on the single
                            // fileExecutor.
                            fileExecutor.submit(new Runnable() {
                                @Override
                                public void run() {

                                    String crashMark = "normal";
                                    if(finalCrashed) {

                                        crashMark = "crash";
                                    }

                                    // The output is named start-end-mark.mp4 inside the session
                                    // directory, mark being crash or normal, which is the pattern
                                    // the upload step splits on dashes.
                                    String filePath = new File(sessionDir, start + "-" + end + "-" + crashMark + ".mp4").getAbsolutePath();

                                    try {

                                        DeviceUtils.logDebug("Encoding " + sessionDir.getName() + "...");
                                        // encodeVideo receives the session directory path and the
                                        // output path.
                                        DeviceUtils.encodeVideo(sessionDir.getAbsolutePath(), filePath);
                                        DeviceUtils.logDebug("Encoding " + sessionDir.getName() + " done. Deleting screenshots...");

                                        // Screenshots and the crash marker are removed so the
                                        // directory holds only the .mp4, the state both the upload
                                        // step and the next scan look for.
                                        for(File f : jpgFiles) {

                                            f.delete();
                                        }

                                        // delete marker too
                                        File markerFile = new File(sessionDir, "marker.crash");
                                        markerFile.delete();

                                        DeviceUtils.logDebug("Deleting screenshots for " + sessionDir.getName() + " done.");

                                        // The upload is queued only when network use is allowed;
                                        // otherwise the lone .mp4 is picked up by a later call to
                                        // this method.
                                        if(DeviceUtils.isNetworkAllowed(Quavabex.remoteConfig)) {
                                            // schedule file upload
                                            fileExecutor.submit(new Runnable() {
                                                @Override
                                                public void run() {

                                                    DeviceUtils.logDebug("Trying to upload session video: " + sessionPath);

                                                    UploadClient.RemoteSettings config = Quavabex.remoteConfig;
                                                    if(config == null) {

                                                        DeviceUtils.logDebug("Can't upload session video without remote config object.");
                                                        return;
                                                    }

                                                    File f = new File(sessionPath);
                                                    File[] files = f.listFiles();
                                                    if(files == null) {

                                                        // do not notify in logs
                                                        return;
                                                    }

                                                    if(files.length == 1) {

                                                        if(files[0].getName().endsWith(".mp4")) {

                                                            File mp4File = files[0];

                                                            DeviceUtils.logDebug("Found MP4 file: " + mp4File.getAbsolutePath());

                                                            String sessId = f.getName();
                                                            String fileName = mp4File.getName().replace(".mp4", "");

                                                            String[] parts = fileName.split("-");
                                                            if(parts.length >= 3) {

                                                                try {

                                                                    UploadClient.MediaUpload mediaItem = new UploadClient.MediaUpload();
                                                                    if(parts[2].equalsIgnoreCase("crash")) {

                                                                        mediaItem.mediaType = UploadClient.MediaUpload.MediaType.CRASH;
                                                                    } else {

                                                                        mediaItem.mediaType = UploadClient.MediaUpload.MediaType.NORMAL;
                                                                    }
                                                                    mediaItem.osType = UploadClient.MediaUpload.OsType.ANDROID;
                                                                    mediaItem.appIdentifier = DeviceUtils.getPackageName(DeviceUtils.getApplication());
                                                                    mediaItem.appVersion = DeviceUtils.getAppVersion(DeviceUtils.getApplication());
                                                                    mediaItem.sessionId = sessId;
                                                                    mediaItem.filePath = mp4File.getAbsolutePath();
                                                                    mediaItem.user = Quavabex.installId;
                                                                    mediaItem.userId = Quavabex.getStoredUserId();
                                                                    mediaItem.deviceModel = Quavabex.deviceInfo.deviceModel;
                                                                    mediaItem.deviceVersion = Quavabex.deviceInfo.deviceVersion;
                                                                    mediaItem.startTime = Long.parseLong(parts[0]);
                                                                    mediaItem.endTime = Long.parseLong(parts[1]);
                                                                    mediaItem.appId = String.valueOf(config.id);
                                                                    mediaItem.bucketName = config.bucketName;
                                                                    mediaItem.clientId = String.valueOf(config.clientId);

                                                                    apiClient.uploadMedia(mediaItem);

                                                                    DeviceUtils.logDebug("Successfully uploaded session video: " + mp4File.getAbsolutePath() + ". Deleting directory....");

                                                                    for (File s : files) {

                                                                        s.delete();
                                                                    }

                                                                    f.delete();

                                                                    DeviceUtils.logDebug("Deleting " + mp4File.getAbsolutePath() + " done.");
                                                                } catch (Throwable t) {

                                                                    DeviceUtils.logDebug("Error occurred while pre-processing and uploading video: " + t.getMessage());
                                                                }
                                                            } else {

                                                                DeviceUtils.logDebug("Found invalid file at: " + mp4File.getAbsolutePath());
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } catch(Throwable t) {

                                        // If encodeVideo throws, the screenshots and marker are
                                        // not deleted, so the next scan encodes the directory
                                        // again.
                                        DeviceUtils.logDebug("Failed to render video for  " + sessionDir.getName() + " with error: " + t.getMessage());
                                    }
                                }
                            });
                        }
                    } catch(Throwable t) {

                        DeviceUtils.logDebug("Failed to process screenshots: " + t.getMessage());
                    }
                }
            }
        });
    }
}
