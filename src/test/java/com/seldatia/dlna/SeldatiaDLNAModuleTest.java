/*
 * Runs SeldatiaDLNAModule against a local MediaRenderer that answers discovery on loopback and
 * offers two renderers, uuid:renderer-1 and uuid:renderer-2. The module reports through a static
 * event queue, which tests read one event at a time with getCallback or drain by name with events.
 * Every test points the upnp.ssdp.address property back at the renderer and turns on the play
 * monitor. It then drains the queue, so each test starts with only its own events. The module's
 * methods are not UniJSMethods, so UniHost passes their arguments as a JSON array.
 */
package com.seldatia.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welvoza.xuehuli.UniHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renderer.MediaRenderer;

@RunWith(RobolectricTestRunner.class)
public class SeldatiaDLNAModuleTest {
    /**
     * The renderer only records this URI; nothing in these tests fetches it.
     */
    private static final String URL = "http://127.0.0.1:1/clip.mp4";
    /**
     * Started once, on the first test, and shared afterwards. Tests read and set its per-renderer
     * state directly through renderers, where index 0 is renderer-1.
     */
    private static MediaRenderer renderer;
    private UniHost host;

    @Before
    public void start() throws Exception {
        if (renderer == null) {
            renderer = new MediaRenderer(2, 0).start();
        }
        // Reset before every test, because playVideoPlaysOnTheFoundRendererOrSaysWhy points it at
        // a port where nothing answers.
        System.setProperty("upnp.ssdp.address", "127.0.0.1:" + renderer.getSsdpPort());
        host = new UniHost();
        dlna("setPlayMonitor", "");
        // Discards whatever setPlayMonitor and earlier tests left queued.
        events();
    }

    private Object dlna(String method, String args) throws Exception {
        return host.call(SeldatiaDLNAModule.class.getName(), method, args);
    }

    /** The queued events by name. */
    private Map<String, JSONObject> events() {
        Map<String, JSONObject> events = new HashMap<>();
        // getCallback gives null once the queue is empty. When two events share a name, the later
        // one replaces the earlier in the map.
        for (String e; (e = SeldatiaDLNAModule.getCallback()) != null; ) {
            events.put(JSON.parseObject(e).getString("event"), JSON.parseObject(e));
        }
        return events;
    }

    private String play(String udn) throws Exception {
        // playVideo takes one string holding JSON, so the arguments are a one-element array whose
        // element is that JSON text.
        return (String) dlna("playVideo", JSON.toJSONString(new Object[]{"{\"udn\":\"" + udn + "\",\"mediaURL\":\"" + URL + "\"}"}));
    }

    @Test
    public void startSearchReportsStartedListAndFinished() throws Exception {
        dlna("startSearch", "");
        // Discovery reports three events in order: code 0 when it starts, code 1 with the device
        // list, and code 2 when it finishes.
        assertEquals(0, JSON.parseObject(SeldatiaDLNAModule.getCallback()).getIntValue("code"));
        JSONObject list = JSON.parseObject(SeldatiaDLNAModule.getCallback());
        assertEquals(1, list.getIntValue("code"));
        JSONArray devices = list.getJSONArray("result");
        assertEquals(2, devices.size());
        JSONObject second = devices.getJSONObject(1);
        assertEquals("127.0.0.1", second.getString("ip"));
        assertEquals("Renderer 2", second.getString("name"));
        assertEquals("uuid:renderer-2", second.getString("udn"));
        assertTrue(second.getString("usn").startsWith("uuid:renderer-2::"));
        assertEquals(2, JSON.parseObject(SeldatiaDLNAModule.getCallback()).getIntValue("code"));

        // getSearchResult returns the same devices, but without the usn field.
        JSONArray result = JSON.parseArray((String) dlna("getSearchResult", ""));
        assertEquals(2, result.size());
        assertEquals("Renderer 1", result.getJSONObject(0).getString("name"));
        assertFalse(result.getJSONObject(0).containsKey("usn"));
    }

    @Test
    public void playVideoPlaysOnTheFoundRendererOrSaysWhy() throws Exception {
        assertEquals("参数错误", JSON.parseObject(play("")).getString("desc"));
        // Nothing listens on port 9, so this search finds no device and playing renderer-2 reports
        // it as absent.
        System.setProperty("upnp.ssdp.address", "127.0.0.1:9");
        dlna("startSearch", "");
        assertEquals("设备不存在，请重新搜索", JSON.parseObject(play("uuid:renderer-2")).getString("desc"));
        System.setProperty("upnp.ssdp.address", "127.0.0.1:" + renderer.getSsdpPort());
        dlna("startSearch", "");
        // Drains the search events, so the later events check sees only what the play queued.
        events();
        assertEquals(0, JSON.parseObject(play("uuid:renderer-2")).getIntValue("code"));
        // Renderer index 1 is renderer-2, and after playVideo it holds the URL and is playing.
        assertEquals(URL, renderer.renderers.get(1).uri);
        assertEquals("PLAYING", renderer.renderers.get(1).transportState);
        assertTrue(events().containsKey("onPlay"));
        assertTrue((Boolean) dlna("isPlaying", ""));
        // An unknown udn is refused even after a successful search.
        assertEquals("设备不存在，请重新搜索", JSON.parseObject(play("uuid:renderer-9")).getString("desc"));
    }

    @Test
    public void controlsChangeTheRenderersStateAndQueueEvents() throws Exception {
        dlna("startSearch", "");
        play("uuid:renderer-1");
        MediaRenderer.State state = renderer.renderers.get(0);
        dlna("pauseVideo", "");
        dlna("getTransportState", "");
        assertEquals("PAUSED_PLAYBACK", state.transportState);
        assertEquals("PAUSED_PLAYBACK", events().get("onGetTransportState").getString("result"));
        assertFalse((Boolean) dlna("isPlaying", ""));
        // Resuming with 30 seeks to position 30 and then plays again.
        dlna("resumeVideo", "[30]");
        assertEquals(30, state.position);
        assertEquals("PLAYING", state.transportState);
        dlna("seek", "[45]");
        assertEquals(45, state.position);
        assertTrue(events().keySet().containsAll(java.util.Arrays.asList("onPlay", "onSeekComplete")));
        dlna("stopVideo", "");
        assertEquals("STOPPED", state.transportState);
        assertTrue(events().containsKey("onStop"));
    }

    @Test
    public void queriesAndSettingsQueueTheRenderersValues() throws Exception {
        dlna("startSearch", "");
        play("uuid:renderer-1");
        dlna("seek", "[12]");
        dlna("getPositionInfo", "");
        dlna("getMediaDuration", "");
        dlna("setMute", "[true]");
        dlna("setVolume", "[30]");
        Map<String, JSONObject> events = events();
        assertEquals(12, events.get("onProgressUpdated").getIntValue("result"));
        assertEquals(MediaRenderer.MEDIA_SECONDS, events.get("onGetMediaDuration").getIntValue("result"));
        assertTrue(events.get("onMuteStatusChanged").getBooleanValue("result"));
        assertTrue(renderer.renderers.get(0).mute);
        assertEquals(30, renderer.renderers.get(0).volume);
        // Changed behind the module's back, to show that getVolume asks the renderer instead of
        // repeating the 30 it set.
        renderer.renderers.get(0).volume = 70;
        dlna("getVolume", "");
        assertEquals(70, events().get("onVolumeChanged").getIntValue("result"));
    }

    @Test
    public void aRefusedActionQueuesAnError() throws Exception {
        dlna("startSearch", "");
        play("uuid:renderer-1");
        // With no media URI the renderer refuses Pause, and the module turns that refusal into an
        // onError event.
        renderer.renderers.get(0).uri = "";
        dlna("pauseVideo", "");
        assertEquals("Pause failed", events().get("onError").getString("result"));
    }

    @Test
    public void getIpAddressGivesANonLoopbackIPv4() throws Exception {
        String ip = (String) dlna("getIpAddress", "");
        // An empty result is accepted; any other result must be a dotted IPv4 address outside
        // 127.x.
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
    }

    @Test
    public void destroyStopsDiscovery() throws Exception {
        // Calls the static method directly, so destroy must stop a search that is still running
        // before it can finish.
        SeldatiaDLNAModule.startSearch();
        dlna("destroy", "");
        Map<String, JSONObject> events = events();
        assertTrue(events.containsKey("startSearch"));
        assertFalse(events.containsKey("finishedSearch"));
    }
}
