/*
 * Receives activity lifecycle callbacks and counts started activities to tell the foreground from
 * the background, ending the session when the count falls to zero outside a configuration change.
 * On each resume it wraps every view's touch delegate so taps become gesture rows, and it reports
 * the activity's class name as a system screen. Once remote settings exist, StartTimerTask encodes
 * finished sessions and starts a self-reposting tick on the main thread. Each tick syncs events
 * and, inside an open, unpaused session, draws the current activity into a bitmap, blacks out
 * sensitive views, saves a video frame when recording is enabled and hands the image on as a
 * screen image.
 */
package com.quavabex;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities: records their screens and touches, ends the session when the app
 * goes to the background, and runs the periodic sync and screenshot tick.
 */
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak references, so marking a view does not keep a finished activity's views alive; cleared
     * entries are skipped during capture.
     */
    final List<WeakReference<View>> sensitiveViews = new ArrayList<>();
    /**
     * The last resumed activity, read by the tick; weak so a destroyed activity can be collected,
     * after which the tick skips capture.
     */
    WeakReference<Activity> activityRef;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking = false;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; zero means no activity of the
     * app is started.
     */
    private int startedActivities = 0;
    /**
     * Keeps counting across sessions and is part of each frame's file name, so two frames taken in
     * the same millisecond still get distinct names.
     */
    private int frameNumber = 0;
    /**
     * Time and masked action of the last recorded touch; the initial -1 matches no real event, so
     * the first touch is always recorded.
     */
    private long lastTouchTime = -1;
    private int lastTouchAction = -1;

    /**
     * Posted on the UI thread when the remote settings arrive. Encodes the finished sessions and
     * starts the tick once.
     */
    final class StartTimerTask implements Runnable {
        @Override
        public void run() {
            // Runs on every call, including each return to the foreground, while the tick below is
            // posted only once.
            Quavabex.processPendingVideos();

            // ticking is never cleared in this class, so later calls do not start a second tick
            // loop.
            if (!ticking) {
                ticking = true;
                handler.postDelayed(tick, Config.flushIntervalMs);
            }
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Reposted before anything else, so the loop keeps running while the SDK is remotely
            // stopped and resumes work once it is not.
            handler.postDelayed(this, Config.flushIntervalMs);

            if (Quavabex.isRemotelyStopped()) {
                return;
            }

            Quavabex.syncEvents();

            Activity activity = activityRef != null ? activityRef.get() : null;
            // Capture needs an open session, no pause and an activity that has not been collected.
            if (Quavabex.sessionId != null && !Quavabex.paused && activity != null) {
                captureScreen(activity);
            }
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // One touch event passes the forwarders of several views; it is recorded once.
            if (event.getEventTime() == lastTouchTime && event.getActionMasked() == lastTouchAction) {
                // Always returning false leaves the event to the views; this listener only
                // records.
                return false;
            }
            lastTouchTime = event.getEventTime();
            lastTouchAction = event.getActionMasked();

            // Only down and up are recorded, with raw screen coordinates cut to int; moves and
            // cancels are ignored.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Quavabex.emitGestureDown((int) event.getRawX(), (int) event.getRawY());
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Quavabex.emitGestureUp((int) event.getRawX(), (int) event.getRawY());
            }
            return false;
        }
    };

    private void captureScreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // A decor view that is not laid out yet has no size, and createBitmap rejects zero
        // dimensions.
        if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) {
            return;
        }

        long captureTime = System.currentTimeMillis();
        // Read once so the frame folder and the screen image use the same session id.
        String sessionId = Quavabex.sessionId;
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decorView.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        int[] location = new int[2];
        // Positions are window-relative, matching the decor view's canvas origin, so each black
        // rectangle lands on its view; views no longer attached are skipped.
        for (WeakReference<View> reference : sensitiveViews) {
            View view = reference.get();
            if (view != null && view.isAttachedToWindow()) {
                view.getLocationInWindow(location);
                canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), paint);
            }
        }

        UploadClient.RemoteSettings settings = Quavabex.remoteConfig;
        if (settings != null && Boolean.TRUE.equals(settings.isVideoRecordingEnabled)) {
            File sessionDir = new File(activity.getFilesDir(), "quavabex" + File.separator + sessionId);
            try {
                sessionDir.mkdirs();
                // Named captureMillis_frameNumber.jpg; encodeVideo later reads the folder's frames
                // in name order.
                FileOutputStream out = new FileOutputStream(new File(sessionDir, captureTime + "_" + (frameNumber++) + ".jpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            } catch (Throwable t) {
                DeviceUtils.logDebug("Failed to save frame: " + t.getMessage());
            }
        }

        // Screen images are kept apart from the frames: every folder under filesDir/quavabex is a
        // video session.
        File screensDir = new File(activity.getCacheDir(), "quavabex" + File.separator + sessionId);
        screensDir.mkdirs();
        // The bitmap is recycled only when uploadScreenshot returns false; on true it is left
        // alive.
        if (!Quavabex.uploadScreenshot(screensDir.getAbsolutePath(), bitmap, Quavabex.currentScreen, sessionId)) {
            bitmap.recycle();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The app comes to the front: the tick starts if the settings came before any activity
        // did, and a session that ended in the background is encoded.
        if (startedActivities++ == 0 && Quavabex.remoteConfig != null) {
            new StartTimerTask().run();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference<>(activity);

        // Walks the resumed activity's views; each forwarder keeps the view's previous delegate,
        // and the instanceof check stops a view being wrapped twice when the activity resumes
        // again.
        new HierarchyListener(activity, new HierarchyListener.ViewCallback() {
            @Override
            public void onViewVisited(View view) {
                if (!(view.getTouchDelegate() instanceof TouchForwarder)) {
                    view.setTouchDelegate(new TouchForwarder(view, view.getTouchDelegate(), touchListener));
                }
            }
        });

        // Runs on every resume, including returns from the background and recreation after
        // rotation, with the class name as screen name and source "system".
        Quavabex.emitScreen(activity.getClass().getSimpleName(), "system");
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A rotation stops the activity only to recreate it; the app stays in front.
        if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
            Quavabex.endSession();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
