/*
 * Static helpers used by the SDK's other classes: finding the Application through hidden framework
 * classes by reflection, building device info, caching the remote settings as JSON in the files
 * folder, reading location, battery and network state, trimming names and values, and encoding
 * saved JPEG frames into an MP4 with jcodec. The reflection lookups, location, battery, network
 * and app version readers catch every Throwable and return null, so a missing service or
 * permission gives an empty value. The settings cache, the digest and the video encoder instead
 * throw to their caller.
 */
package com.quavabex;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.codecs.mjpeg.JpegDecoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.json.JSONObject;

/**
 * Static helpers for the device, the app and its files.
 */
final class DeviceUtils {

    static void logDebug(String message) {
        Log.d(Config.tag, message);
    }

    static String generateId() {
        // A random version 4 UUID in its 36-character dashed form.
        return UUID.randomUUID().toString();
    }

    /**
     * ActivityThread.currentApplication() is hidden from the SDK, so it is called by reflection.
     */
    static Application getCurrentApplication() {
        try {
            // The method is static, so invoke takes a null receiver; any failure, such as the
            // class being absent, gives null.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    static Application getInitialApplication() {
        try {
            // Fallback for getApplication when currentApplication gives null, using the same
            // reflective pattern.
            return (Application) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    static Application getApplication() {
        Application application = getCurrentApplication();
        return application != null ? application : getInitialApplication();
    }

    static UploadClient.DeviceInfo collectDeviceInfo(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();

        UploadClient.DeviceInfo info = new UploadClient.DeviceInfo();
        // Null when the package lookup fails.
        info.appVersion = getAppVersion(application);
        info.os = "android";
        info.osVersion = Build.VERSION.RELEASE;
        // Taken from the display metrics at the time of the call and stored as decimal strings.
        info.screenWidth = String.valueOf(metrics.widthPixels);
        info.screenHeight = String.valueOf(metrics.heightPixels);
        info.deviceModel = Build.MODEL;
        info.deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
        // Quavabex.installId must already be set, or the uuid is null.
        info.uuid = Quavabex.installId;
        return info;
    }

    private static File configFile() {
        // getApplication() must not return null here, or this throws NullPointerException.
        return new File(getApplication().getFilesDir(), Config.configFileName);
    }

    /**
     * Reads the settings cached by saveConfig. Throws when there are none.
     */
    static UploadClient.RemoteSettings loadConfig() throws Exception {
        // Also throws when the stored text is not valid JSON.
        String json = new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
        return UploadClient.parseSettings(new JSONObject(json));
    }

    static void saveConfig(UploadClient.RemoteSettings settings) throws Exception {
        // Replaces any earlier copy; the stored text is settings.json, the object as received, so
        // loadConfig parses it back through the same parseSettings path.
        FileOutputStream out = new FileOutputStream(configFile());
        try {
            out.write(settings.json.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * True when the server has switched the SDK off ("stop": 1).
     */
    static boolean isStopped(UploadClient.RemoteSettings settings) {
        // Null settings or a missing stop field mean running; only the exact value 1 stops, so 0
        // or 2 do not.
        return settings != null && settings.stop != null && settings.stop.intValue() == 1;
    }

    /**
     * Media uploads need a connection; upload_policy 1 allows them on Wi-Fi only.
     */
    static boolean isNetworkAllowed(UploadClient.RemoteSettings settings) {
        String networkType = getNetworkType();
        // Without a connected network every media upload waits, whatever the policy.
        if (networkType == null) {
            return false;
        }

        // Policy 1 with "mobile" gives false and with "wifi" true; any other policy value, or
        // none, allows every connected network.
        if (settings != null && settings.uploadPolicy != null && settings.uploadPolicy.intValue() == 1) {
            return networkType.equals("wifi");
        }

        return true;
    }

    static String truncateString(String value) {
        // Null and values up to Config.maxValueLength chars come back unchanged; longer ones keep
        // their first maxValueLength chars.
        if (value == null || value.length() <= Config.maxValueLength) {
            return value;
        }

        return value.substring(0, Config.maxValueLength);
    }

    /**
     * Names become form keys such as "Logging[0][user_<name>]", so only letters, digits and "_"
     * are kept.
     */
    static String sanitizeName(String name) {
        // Each char that is not a Unicode letter, digit or underscore becomes one underscore, e.g.
        // "plan type" gives "plan_type", before the cut to Config.maxNameLength; a null name
        // throws.
        String sanitized = name.replaceAll("[^\\p{L}\\p{N}_]", "_");
        return sanitized.substring(0, Math.min(sanitized.length(), Config.maxNameLength));
    }

    /**
     * The newest last known location of any provider, or null without permission or fix.
     */
    static Location getLastKnownLocation() {
        try {
            Application application = getApplication();
            // Either fine or coarse permission is enough; null is returned only when both are
            // missing.
            if (application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            // Asks every provider, enabled or not, and keeps the fix with the latest time; on
            // equal times the first one seen stays.
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        } catch (Throwable t) {
            return null;
        }
    }

    static Integer getBatteryLevel() {
        try {
            // A null receiver only returns the current sticky battery intent; if there is none,
            // battery is null and the catch returns null.
            Intent battery = getApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) {
                return null;
            }

            // Whole percent rounded down, e.g. level 20 of scale 50 gives 20 * 100 / 50 = 40.
            return level * 100 / scale;
        } catch (Throwable t) {
            return null;
        }
    }

    static String getNetworkType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Null here is what isNetworkAllowed treats as offline.
            if (info == null || !info.isConnected()) {
                return null;
            }

            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                default:
                    // Other network types use their type name, lowercased with a fixed locale so
                    // the result does not depend on the device language.
                    return info.getTypeName().toLowerCase(Locale.US);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    static String md5(String value) throws Exception {
        // Each digest byte becomes two lowercase hex digits, giving 32 chars for the 16-byte MD5
        // digest.
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    static String getPackageName(Application application) {
        return application.getPackageName();
    }

    static String getAppVersion(Application application) {
        try {
            // versionName can itself be null; lookup failures also give null.
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Encodes the folder's JPEG frames, in name order, into an MP4 that shows each frame for one
     * flush interval.
     */
    static void encodeVideo(String sessionDir, String mp4Path) throws Exception {
        // Only .jpg files are taken, so other files in the folder, such as a marker or an MP4, are
        // ignored; if the folder is missing, listFiles gives null and the sort throws.
        File[] frames = new File(sessionDir).listFiles((dir, name) -> name.endsWith(".jpg"));
        Arrays.sort(frames);

        SeekableByteChannel channel = NIOUtils.writableChannel(new File(mp4Path));
        try {
            // The rate is 1000 / flushIntervalMs frames per second, so each frame lasts one
            // interval; e.g. a 2000 ms interval gives half a frame per second, and ten frames play
            // for twenty seconds.
            SequenceEncoder encoder = SequenceEncoder.createWithFps(channel, Rational.R(1000, (int) Config.flushIntervalMs));
            JpegDecoder decoder = new JpegDecoder();
            for (File frame : frames) {
                ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(frame.toPath()));
                Size size = decoder.getCodecMeta(data.duplicate()).getSize();
                // Plane buffers are sized for width and height rounded up to multiples of 16, e.g.
                // 320 by 200 gives 320 * 208 = 66560 bytes; every plane gets this full size, so
                // any chroma layout fits.
                int planeSize = ((size.getWidth() + 15) & ~15) * ((size.getHeight() + 15) & ~15);
                Picture yuv = decoder.decodeFrame(data, new byte[][]{new byte[planeSize], new byte[planeSize], new byte[planeSize]});

                // The decoded picture is in the JPEG's YUV color space and is converted to RGB
                // before it is encoded.
                Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
                ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
                encoder.encodeNativeFrame(rgb);
            }
            // finish completes the MP4 file; the finally closes the channel even when a frame
            // fails to decode, leaving a partial file behind.
            encoder.finish();
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }
}
