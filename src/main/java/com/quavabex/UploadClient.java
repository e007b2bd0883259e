/*
 * Sends collected data to the endpoints in ServerConfig. Media files and screen logs are streamed
 * as the body of an HTTP PUT to the upload URL. Routing headers and a Base64 JSON header of
 * session and device details go with each request. A status other than 200 becomes an IOException
 * carrying the error body, rethrown unchecked through sneakyThrow. Log events are flattened into
 * indexed "Logging[i][field]" pairs by buildLogParams and URL-encoded by buildQueryString.
 * parseSettings maps the server's JSON settings to RemoteSettings, using null for each absent key.
 */
package com.quavabex;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class UploadClient {

    /**
     * Fields are boxed so that null can mean the server did not send the key. json keeps the whole
     * object for keys not mapped here.
     */
    static final class RemoteSettings {
        Boolean isVideoRecordingEnabled;
        Integer uploadPolicy;
        Integer videoQuality;
        Integer stop;
        Integer id;
        Integer clientId;
        String bucketName;
        Integer takeScreenshot;
        JSONObject json;
    }

    static final class ServerConfig {
        String loggingUrl;
        String uploadUrl;
        String appUrl;
    }

    /**
     * Of these fields, only authToken is read in this class, as the Auth-token header.
     */
    static class Credentials {
        String apiKey;
        String authToken;
        String apiSecret;
    }

    /**
     * One file on disk plus the metadata that uploadMedia turns into headers and the X-XTRA
     * payload.
     */
    static final class MediaUpload {
        String filePath;
        int mediaType;
        int osType;
        String sessionId;
        String appVersion;
        String appIdentifier;
        String deviceModel;
        String deviceVersion;
        long startTime;
        long endTime;
        String bucketName;
        String appId;
        String clientId;
        String user;
        String userId;

        /**
         * Matched in uploadMedia's switch. Any other value leaves type_of_media out of the
         * payload.
         */
        static final class MediaType {
            public static final int NORMAL = 1;
            public static final int CRASH = 2;
        }

        static final class OsType {
            public static final int ANDROID = 1;
        }
    }

    static final class ScreenLog {
        String filePath;
        int osType;
        String sessionId;
        String appVersion;
        String appIdentifier;
        String deviceModel;
        String deviceVersion;
        String bucketName;
        String appId;
        String clientId;
        String user;
        String userId;
        String screenName;

        static final class ScreenOsType {
            public static final int ANDROID = 1;
        }
    }

    /**
     * All values are strings. buildLogParams leaves out the optional ones when they are null or
     * empty.
     */
    static final class LogEvent {
        String eventType;
        String userTime;
        String eventName;
        Map<String, String> userProperties;
        Map<String, String> data;
        String sessionId;
        String userId;
        String user;
        String origin;
        String locationLongitude;
        String locationLatitude;
        String locationAccuracy;
        String batteryLevel;
        String connectionType;
        String allocatedMemory;
        String cpuUsage;
    }

    static final class DeviceInfo {
        String appVersion;
        String os;
        String osVersion;
        String screenWidth;
        String screenHeight;
        String deviceModel;
        String deviceVersion;
        String uuid;
    }

    final ServerConfig serverConfig;
    final Credentials credentials;

    /**
     * Stores both references as given, so later changes to their fields are seen by the upload
     * calls.
     */
    UploadClient(ServerConfig serverConfig, Credentials credentials) {
        this.serverConfig = serverConfig;
        this.credentials = credentials;
    }

    /**
     * -101 serves as the fallback for missing or non-numeric keys and becomes null. For example,
     * {"stop":0,"is_video_recording_enable":2} gives stop 0, video recording false (only 1 means
     * true), and every other integer field null. A real value of -101 is read as absent.
     */
    static RemoteSettings parseSettings(JSONObject jsonSettings) {
        int isVideoRecordingEnabled = jsonSettings.optInt("is_video_recording_enable", -101);
        int uploadPolicy = jsonSettings.optInt("upload_policy", -101);
        int videoQuality = jsonSettings.optInt("video_quality", -101);
        int stop = jsonSettings.optInt("stop", -101);
        String bucketName = jsonSettings.optString("media_bucket_name", null);
        int clientId = jsonSettings.optInt("client_id", -101);
        int id = jsonSettings.optInt("id", -101);
        int takeScreenshot = jsonSettings.optInt("take_screenshot", -101);

        RemoteSettings settings = new RemoteSettings();
        if (isVideoRecordingEnabled != -101) {
            settings.isVideoRecordingEnabled = (isVideoRecordingEnabled == 1);
        } else {
            settings.isVideoRecordingEnabled = null;
        }

        if (uploadPolicy != -101) {
            settings.uploadPolicy = uploadPolicy;
        } else {
            settings.uploadPolicy = null;
        }

        if (videoQuality != -101) {
            settings.videoQuality = videoQuality;
        } else {
            settings.videoQuality = null;
        }

        if (stop != -101) {
            settings.stop = stop;
        } else {
            settings.stop = null;
        }

        settings.bucketName = bucketName;

        if (clientId != -101) {
            settings.clientId = clientId;
        } else {
            settings.clientId = null;
        }

        if (id != -101) {
            settings.id = id;
        } else {
            settings.id = null;
        }

        if (takeScreenshot != -101) {
            settings.takeScreenshot = takeScreenshot;
        } else {
            settings.takeScreenshot = null;
        }

        // The raw object stays available to callers that need keys not mapped above.
        settings.json = jsonSettings;
        return settings;
    }

    /**
     * Blocking network call. On Android it throws if run on the main thread. It returns normally
     * only when the server answers 200.
     */
    final void uploadMedia(final MediaUpload mediaUpload) {
        try {
            File file = new File(mediaUpload.filePath);

            URL url = new URL(serverConfig.uploadUrl);
            URLConnection conn = url.openConnection();

            // A URL with a non-HTTP scheme, for example, ends here with a bare IOException.
            if (!(conn instanceof HttpURLConnection)) {
                throw new IOException();
            }

            HttpURLConnection httpConn = (HttpURLConnection) conn;
            // Locale.US keeps the digits ASCII. The device's default time zone is used.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            Map<String, String> mapXtra = new HashMap<>();

            // Only ANDROID adds "os"; other values omit the key.
            switch (mediaUpload.osType) {
                case MediaUpload.OsType.ANDROID:
                    mapXtra.put("os", "android");
                    break;
            }

            mapXtra.put("session_id", mediaUpload.sessionId);
            mapXtra.put("app_version", mediaUpload.appVersion);
            // session_app_id carries the same session id as session_id.
            mapXtra.put("session_app_id", mediaUpload.sessionId);
            mapXtra.put("app_identifier", mediaUpload.appIdentifier);
            mapXtra.put("device_model", mediaUpload.deviceModel);
            mapXtra.put("device_version", mediaUpload.deviceVersion);

            switch (mediaUpload.mediaType) {
                case MediaUpload.MediaType.CRASH:
                    mapXtra.put("type_of_media", "crash");
                    break;
                case MediaUpload.MediaType.NORMAL:
                    mapXtra.put("type_of_media", "normal");
                    break;
            }

            mapXtra.put("user", mediaUpload.user);
            mapXtra.put("user_id", mediaUpload.userId);

            // startTime and endTime are epoch milliseconds, rendered like "2000-01-01 12:00:00" in
            // local time.
            mapXtra.put("start", sdf.format(new Date(mediaUpload.startTime)));
            mapXtra.put("end", sdf.format(new Date(mediaUpload.endTime)));

            JSONObject jsonXtra = new JSONObject(mapXtra);
            // NO_WRAP keeps the encoded value on one line, as an HTTP header value requires.
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            String xtra = Base64.encodeToString(jsonXtra.toString().getBytes(), Base64.NO_WRAP);

            httpConn.setReadTimeout(10000);
            httpConn.setConnectTimeout(15000);
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setRequestProperty("X-Bucket-Name", mediaUpload.bucketName);
            httpConn.setRequestProperty("X-Client-ID", mediaUpload.clientId);
            httpConn.setRequestProperty("X-App-ID", mediaUpload.appId);
            httpConn.setRequestProperty("X-XTRA", xtra);
            httpConn.setRequestProperty("Auth-token", credentials.authToken);
            httpConn.setRequestProperty("Content-Type", "application/octet-stream");
            // The length is declared from the file's size before any of the body is written.
            httpConn.setRequestProperty("Content-Length", String.valueOf(file.length()));
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            // The method must be set before getOutputStream is called, which starts the request.
            httpConn.setRequestMethod("PUT");

            OutputStream out = httpConn.getOutputStream();
            // Copies in 1 KB chunks. Try-with-resources closes the file stream even if a write
            // fails.
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1)
                    out.write(buf, 0, len);
            }
            out.flush();

            // Blocks until the server's status line arrives, which completes the upload.
            int response = httpConn.getResponseCode();

            // Only exactly 200 counts as success. Other 2xx codes such as 201 or 204 take the
            // error path.
            if (response == 200) {
                httpConn.disconnect();
            } else {
                String error = null;

                // Reading the error body is best effort. getErrorStream can return null, and the
                // failure that follows is caught here. error then stays null and prints as "null"
                // in the message.
                try {
                    InputStream errorStream = httpConn.getErrorStream();
                    ByteArrayOutputStream os = readFully(errorStream);
                    error = new String(os.toByteArray());
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }

                httpConn.disconnect();
                // The message reads, for example, "Server returned error: 500. [body]".
                throw new IOException("Server returned error: " + response + ". [" + error + "]");
            }
        } catch (Throwable t) {
            // Every failure, including the IOExceptions above, leaves unchanged and unwrapped,
            // even though the method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Uses the same PUT protocol, headers and error handling as uploadMedia. The X-XTRA payload
     * carries screen_name instead of a media type and time range, so no date formatter is needed.
     */
    final void uploadScreenLog(final ScreenLog screenLog) {
        try {
            File file = new File(screenLog.filePath);

            URL url = new URL(serverConfig.uploadUrl);
            URLConnection conn = url.openConnection();

            if (!(conn instanceof HttpURLConnection)) {
                throw new IOException();
            }

            HttpURLConnection httpConn = (HttpURLConnection) conn;
            Map<String, String> mapXtra = new HashMap<>();

            switch (screenLog.osType) {
                case ScreenLog.ScreenOsType.ANDROID:
                    mapXtra.put("os", "android");
                    break;
            }

            mapXtra.put("session_id", screenLog.sessionId);
            mapXtra.put("app_version", screenLog.appVersion);
            mapXtra.put("session_app_id", screenLog.sessionId);
            mapXtra.put("app_identifier", screenLog.appIdentifier);
            mapXtra.put("device_model", screenLog.deviceModel);
            mapXtra.put("device_version", screenLog.deviceVersion);
            mapXtra.put("user", screenLog.user);
            mapXtra.put("user_id", screenLog.userId);
            mapXtra.put("screen_name", screenLog.screenName);

            JSONObject jsonXtra = new JSONObject(mapXtra);
            String xtra = Base64.encodeToString(jsonXtra.toString().getBytes(), Base64.NO_WRAP);

            httpConn.setReadTimeout(10000);
            httpConn.setConnectTimeout(15000);
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setRequestProperty("X-Bucket-Name", screenLog.bucketName);
            httpConn.setRequestProperty("X-Client-ID", screenLog.clientId);
            httpConn.setRequestProperty("X-App-ID", screenLog.appId);
            httpConn.setRequestProperty("X-XTRA", xtra);
            httpConn.setRequestProperty("Auth-token", credentials.authToken);
            httpConn.setRequestProperty("Content-Type", "application/octet-stream");
            httpConn.setRequestProperty("Content-Length", String.valueOf(file.length()));
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("PUT");

            OutputStream out = httpConn.getOutputStream();
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1)
                    out.write(buf, 0, len);
            }
            out.flush();

            int response = httpConn.getResponseCode();

            if (response == 200) {
                httpConn.disconnect();
            } else {
                String error = null;

                try {
                    InputStream errorStream = httpConn.getErrorStream();
                    ByteArrayOutputStream os = readFully(errorStream);
                    error = new String(os.toByteArray());
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }

                httpConn.disconnect();
                throw new IOException("Server returned error: " + response + ". [" + error + "]");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Joins pairs with "&" in the map's iteration order and form-encodes keys and values as UTF-8.
     * For example, {"a b":"c&d"} gives "a+b=c%26d", and the brackets in Logging keys become %5B
     * and %5D. An empty map gives "". A null value makes URLEncoder throw.
     */
    static String buildQueryString(final Map<String, String> params) throws java.io.UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (final Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(java.net.URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(java.net.URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * index keeps events in one batch apart. Index 3 yields keys like "Logging[3][event_name]".
     * Event type, time, name, session, origin and all device fields are put even when null.
     * Optional fields are added only when non-empty.
     */
    static Map<String, String> buildLogParams(final LogEvent event, final int index, final DeviceInfo deviceInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("Logging[" + index + "][event_type]", event.eventType);
        params.put("Logging[" + index + "][user_time]", event.userTime);
        params.put("Logging[" + index + "][event_name]", event.eventName);

        params.put("Logging[" + index + "][app_version]", deviceInfo.appVersion);
        params.put("Logging[" + index + "][os]", deviceInfo.os);
        params.put("Logging[" + index + "][os_version]", deviceInfo.osVersion);
        params.put("Logging[" + index + "][screen_width]", deviceInfo.screenWidth);
        params.put("Logging[" + index + "][screen_height]", deviceInfo.screenHeight);
        params.put("Logging[" + index + "][device_model]", deviceInfo.deviceModel);
        params.put("Logging[" + index + "][device_version]", deviceInfo.deviceVersion);

        params.put("Logging[" + index + "][session_id]", event.sessionId);
        params.put("Logging[" + index + "][uuid]", deviceInfo.uuid);

        // A null map and an empty map both send the literal "{ }".
        if (event.data == null) {
            params.put("Logging[" + index + "][data]", "{ }");
        } else {
            if (event.data.isEmpty()) {
                params.put("Logging[" + index + "][data]", "{ }");
            } else {
                JSONObject jsObject = new JSONObject(event.data);
                params.put("Logging[" + index + "][data]", jsObject.toString());
            }
        }

        if (event.userId != null && !event.userId.isEmpty()) {
            params.put("Logging[" + index + "][user_id]", event.userId);
        }

        if (event.user != null && !event.user.isEmpty()) {
            params.put("Logging[" + index + "][user]", event.user);
        }

        params.put("Logging[" + index + "][origin]", event.origin);

        // Location is sent only when both coordinates are non-empty. Accuracy then goes with them
        // even if it is null.
        if (event.locationLongitude != null &&
                !event.locationLongitude.isEmpty() &&
                event.locationLatitude != null &&
                !event.locationLatitude.isEmpty()) {
            params.put("Logging[" + index + "][location_longitude]", event.locationLongitude);
            params.put("Logging[" + index + "][location_latitude]", event.locationLatitude);
            params.put("Logging[" + index + "][location_accuracy]", event.locationAccuracy);
        }

        if (event.batteryLevel != null &&
                !event.batteryLevel.isEmpty()) {
            params.put("Logging[" + index + "][battery_level]", event.batteryLevel);
        }

        if (event.connectionType != null &&
                !event.connectionType.isEmpty()) {
            params.put("Logging[" + index + "][connection_type]", event.connectionType);
        }

        if (event.allocatedMemory != null &&
                !event.allocatedMemory.isEmpty()) {
            params.put("Logging[" + index + "][allocated_memory]", event.allocatedMemory);
        }

        if (event.cpuUsage != null &&
                !event.cpuUsage.isEmpty()) {
            params.put("Logging[" + index + "][cpu_usage]", event.cpuUsage);
        }

        if (event.userProperties != null &&
                !event.userProperties.isEmpty()) {
            // Each property becomes "user_" plus its key. For example, "plan" becomes
            // Logging[0][user_plan]. A property named "id" lands on the same key as userId and,
            // being put later, replaces it.
            for (String key : event.userProperties.keySet()) {
                params.put("Logging[" + index + "][user_" + key + "]", event.userProperties.get(key));
            }
        }

        return params;
    }

    /**
     * Reads until end of stream in 1 KB chunks. It does not close the stream, so the caller still
     * owns it. A null stream throws.
     */
    static ByteArrayOutputStream readFully(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;

        while ((len = inputStream.read(buffer)) != -1) {
            byteOutput.write(buffer, 0, len);
        }

        return byteOutput;
    }

    /**
     * The cast to G is unchecked and erased, so the compiler treats the throw as unchecked while
     * the original throwable propagates unchanged. The method never returns. Its return type only
     * lets callers write "throw sneakyThrow(t)" so the compiler sees that path end.
     */
    private static <G extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws G {
        throw (G)throwable;
    }
}
