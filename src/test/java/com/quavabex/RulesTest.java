package com.quavabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the SDK rests on: reading settings, building the form, reading rows back.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static List<String> row(String type, String... payload) {
        List<String> row = new ArrayList<>(Collections.nCopies(50, ""));
        row.set(0, "0");
        row.set(1, type);
        row.set(2, "session-1");
        row.set(13, "{\"user-plan\":\"gold\",\"user-visits\":3.5}");
        for (int i = 0; i < payload.length; i++) {
            row.set(30 + i, payload[i]);
        }
        return row;
    }

    @Test
    public void settingsLeaveMissingKeysNull() throws Exception {
        UploadClient.RemoteSettings settings = UploadClient.parseSettings(
                new JSONObject("{\"is_video_recording_enable\": 2, \"stop\": 1, \"upload_policy\": \"wifi\"}"));

        assertEquals(Boolean.FALSE, settings.isVideoRecordingEnabled);
        assertEquals(Integer.valueOf(1), settings.stop);
        assertNull(settings.uploadPolicy);
        assertNull(settings.id);
        assertNull(settings.takeScreenshot);
        assertNull(settings.bucketName);
    }

    @Test
    public void formLeavesOutEmptyOptionalFields() throws Exception {
        UploadClient.LogEvent event = Quavabex.parseEvent(row("screen", "Home"));
        event.locationLatitude = "1.5";
        UploadClient.DeviceInfo device = new UploadClient.DeviceInfo();
        device.appVersion = "1.0";

        Map<String, String> form = UploadClient.buildLogParams(event, 3, device);
        assertEquals("{ }", form.get("Logging[3][data]"));
        assertEquals("gold", form.get("Logging[3][user_plan]"));
        assertEquals("3.5", form.get("Logging[3][user_visits]"));
        for (String field : Arrays.asList("user_id", "user", "location_latitude", "battery_level", "connection_type", "cpu_usage")) {
            assertFalse(field, form.containsKey("Logging[3][" + field + "]"));
        }
        assertEquals("Logging%5B3%5D%5Bos%5D=a+b", UploadClient.buildQueryString(Map.of("Logging[3][os]", "a b")));
    }

    @Test
    public void rowTypesMapToServerTypes() {
        assertEquals("session/end", type(row("stop")));
        assertEquals("session/start", type(row("start")));
        assertEquals("action/orientation", type(row("orientation", "portrait")));
        assertEquals(Map.of("orientation", "portrait"), Quavabex.parseEvent(row("orientation", "portrait")).data);
        UploadClient.LogEvent crash = Quavabex.parseEvent(row("crash", "main boom", "trace"));
        assertEquals("session/crash", crash.eventType + "/" + crash.eventName);
        assertEquals(Map.of("name", "main boom", "stack", "trace"), crash.data);
        assertNull(Quavabex.parseEvent(row("unknown")));
        assertNull(Quavabex.parseEvent(row("screen").subList(0, 49)));
    }

    private static String type(List<String> row) {
        UploadClient.LogEvent event = Quavabex.parseEvent(row);
        return event.eventType + "/" + event.eventName;
    }

    @Test
    public void propertiesStopAtTheFirstEmptyKeyAndDropEmptyValues() {
        UploadClient.LogEvent event = Quavabex.parseEvent(row("event", "bought", "item", "book", "note", "", "", "x", "late", "1"));

        assertEquals(Map.of("item", "book"), event.data);
    }

    @Test
    public void cpuUsageAveragesTheCoresAndCountsNegativesAsIdle() {
        assertEquals(25, CpuUsage.calculateUsage(new float[]{0.9f, 0.5f, -1f}));
        assertEquals(0, CpuUsage.calculateUsage(new float[]{0.9f}));
    }
}
