/*
 * Exercises UnityPlugin with AppLog.remoteAbConfigs preset before each test. Results are read
 * through the plugin's getters, a mocked KiwiAppLogCallback and the lines logged under the AppLog
 * tag, which carry what flush sends.
 */
package com.zenvano.applog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.bytedance.applog.AppLog;
import com.unity3d.player.UnityPlayer;
import com.zenvano.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh plugin.
     */
    private final UnityPlugin plugin = new UnityPlugin();

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Every key has a val; all but title also have a vid, so the expected vid list runs from
        // 101 to 104 without title.
        AppLog.remoteAbConfigs = new JSONObject("{\"level\":{\"val\":3,\"vid\":\"101\"},\"ratio\":{\"val\":1.5,\"vid\":\"102\"},"
                + "\"on\":{\"val\":true,\"vid\":\"103\"},\"big\":{\"val\":9000000000,\"vid\":\"104\"},\"title\":{\"val\":\"hi\"}}");
    }

    private static List<String> logged(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Test
    public void initializeTellsTheCallbackTheIdsAndRemoteConfigResults() {
        UnityPlugin.KiwiAppLogCallback callback = mock(UnityPlugin.KiwiAppLogCallback.class);
        plugin.initialize("app-17", false, callback);
        Host.idle();
        verify(callback).onIdLoaded(plugin.getDeviceId(), plugin.getIid(), plugin.getSsid());
        verify(callback).onRemoteIdGet(eq(true), anyString(), eq(plugin.getDeviceId()), anyString(), eq(plugin.getIid()),
                anyString(), eq(plugin.getSsid()));

        plugin.pullAbTestConfigs();
        Host.idle();
        verify(callback).onRemoteConfigGet(true);
        verify(callback).onRemoteAbConfigGet(true);
        // The vids keep the order of the config, joined by commas; the second argument is null
        // here.
        verify(callback).onAbVidsChange("101,102,103,104", null);
    }

    @Test
    public void initKeepsTheConfigAndLogsThroughTheDebugLogger() {
        // The last argument is the collector address, and with these three flags the sent event is
        // marked encrypted=true.
        plugin.init("app-18", "store", true, true, true, "https://collector.example");
        assertEquals("app-18", plugin.getAid());
        assertTrue(logged("AppLog").contains("init aid=app-18 channel=store"));
        plugin.onEventV3("start", "{}");
        plugin.flush();
        assertTrue(logged("AppLog").stream().anyMatch(line -> line.startsWith("event to https://collector.example encrypted=true")));
    }

    @Test
    public void abConfigsArePulledAndReadInTheirTypes() throws Exception {
        plugin.init("app-19", "store", true, false, false, null);
        plugin.pullAbTestConfigs();
        plugin.setExternalAbVersion("ext-1");
        // The third argument picks the value type: 1 gives an integer, 2 and 3 both print 1.5, 4 a
        // boolean, 5 a long, 0 a string.
        assertEquals("3", plugin.getAbConfig("level", "7", 1));
        assertEquals("1.5", plugin.getAbConfig("ratio", "0", 2));
        assertEquals("1.5", plugin.getAbConfig("ratio", "0", 3));
        assertEquals("true", plugin.getAbConfig("on", "false", 4));
        // 9000000000 exceeds the int range, so type 5 has to read it as a long.
        assertEquals("9000000000", plugin.getAbConfig("big", "0", 5));
        assertEquals("hi", plugin.getAbConfig("title", "x", 0));
        assertEquals("hi", plugin.getAbConfig("title", "x"));
        // The default is converted to the requested type too: "2" read as type 2 comes back as
        // "2.0".
        assertEquals("a missing key gives the default", "2.0", plugin.getAbConfig("nothing", "2", 2));
        // The external version follows the remote vids after a comma.
        assertEquals("101,102,103,104,ext-1", plugin.getAbSdkVersion());
        assertEquals(3, new JSONObject(plugin.getAllAbTestConfigs()).getJSONObject("level").getInt("val"));
        try {
            // The default is parsed even though level exists, so "1.5" read as an integer throws.
            plugin.getAbConfig("level", "1.5", 1);
            fail("a numeric default that does not parse");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void eventsAndProfileAreFlushedAndMalformedJsonIsDropped() {
        plugin.init("app-20", "store", false, false, false, null);
        plugin.onEventV3("level_up", "{\"lv\":2}");
        // Unparseable params drop the whole event, not just its params.
        plugin.onEventV3("broken_event", "{oops");
        plugin.profileSet("{\"name\":\"Ann\",\"tmp\":1}");
        // setOnce leaves name as Ann but adds since; append turns tags into an array; two
        // increments of 5 give coins 10; unset removes tmp.
        plugin.profileSetOnce("{\"name\":\"Bob\",\"since\":2020}");
        plugin.profileAppend("{\"tags\":\"red\"}");
        plugin.profileIncrement("{\"coins\":5}");
        plugin.profileIncrement("{\"coins\":5}");
        plugin.profileUnset("tmp");
        // A malformed profile update is ignored, and the earlier values stay.
        plugin.profileSet("{bad");
        plugin.flush();
        List<String> lines = logged("AppLog");
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"event\":\"level_up\",\"params\":{\"lv\":2}")));
        assertFalse(lines.stream().anyMatch(line -> line.contains("broken_event")));
        // The profile is the last line flush writes, after the events.
        String profile = lines.get(lines.size() - 1);
        assertTrue(profile, profile.contains("\"name\":\"Ann\"") && profile.contains("\"since\":2020")
                && profile.contains("\"tags\":[\"red\"]") && profile.contains("\"coins\":10") && !profile.contains("tmp"));
    }

    @Test
    public void identityAndHeadersGoWithTheEvents() {
        plugin.init("app-21", "store", false, false, false, null);
        plugin.setCustomHeaderInfo("region", "eu");
        plugin.setCustomHeaderInfo("gone", "x");
        // A removed header must not appear on later events.
        plugin.removeCustomHeaderInfo("gone");
        plugin.setUserUniqueID("user-21");
        assertEquals("user-21", plugin.getUserUniqueID());
        assertNotNull(plugin.getDeviceId());
        // iid and ssid are distinct ids, not one value under two names.
        assertNotEquals(plugin.getIid(), plugin.getSsid());
        plugin.onEventV3("identity_check", "{}");
        plugin.flush();
        String line = logged("AppLog").stream().filter(l -> l.contains("identity_check")).findFirst().get();
        assertTrue(line, line.contains("\"region\":\"eu\"") && line.contains("\"user_unique_id\":\"user-21\"")
                && line.contains("\"aid\":\"app-21\"") && !line.contains("gone"));
    }

    @Test(expected = NullPointerException.class)
    public void initializeWithoutAUnityActivityFailsAtOnce() {
        // With no activity the call throws at once rather than failing later in queued work.
        UnityPlayer.currentActivity = null;
        plugin.initialize("app", false, mock(UnityPlugin.KiwiAppLogCallback.class));
    }
}
