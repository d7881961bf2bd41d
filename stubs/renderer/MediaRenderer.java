// Stand-in for DLNA media renderers (devices such as TVs), run beside the app: it answers SSDP searches on
// 127.0.0.1 at the given UDP port and serves each renderer's description and its AVTransport and
// RenderingControl actions over HTTP, keeping its transport state, position, volume and mute. It plays
// nothing: every media it is given lasts MEDIA_SECONDS.
// Run: java -cp target/classes renderer.MediaRenderer COUNT [SSDP_PORT]
package renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaRenderer {
    public static final int MEDIA_SECONDS = 100;
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    /** One renderer's state. */
    public static class State {
        public final String udn;
        public String uri = "";
        public String transportState = "NO_MEDIA_PRESENT";
        public int position;
        public int volume = 50;
        public boolean mute;

        State(String udn) {
            this.udn = udn;
        }
    }

    public final List<State> renderers = new ArrayList<>();
    private final DatagramSocket ssdp;
    private final HttpServer http;

    public MediaRenderer(int count, int ssdpPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(ssdpPort, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        for (int i = 0; i < count; i++) {
            State state = new State("uuid:renderer-" + (i + 1));
            renderers.add(state);
            String name = "Renderer " + (i + 1);
            http.createContext("/" + i + "/", exchange -> serve(exchange, state, name));
        }
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public MediaRenderer start() {
        http.start();
        Thread searches = new Thread(this::answerSearches, "ssdp");
        searches.setDaemon(true);
        searches.start();
        return this;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(search);
                if (!new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    continue;
                }
                // Every renderer answers every M-SEARCH as a MediaRenderer, whatever its ST,
                // whereas a UPnP device answers only searches whose ST it matches or ssdp:all.
                for (int i = 0; i < renderers.size(); i++) {
                    String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                            + http.getAddress().getPort() + "/" + i + "/desc.xml\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: "
                            + renderers.get(i).udn + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(bytes, bytes.length, search.getSocketAddress()));
                }
            }
        } catch (Exception e) {
            // stopped
        }
    }

    private void serve(HttpExchange exchange, State state, String name) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        int code = 200;
        if (path.endsWith("/desc.xml")) {
            reply = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + name
                    + "</friendlyName><UDN>" + state.udn + "</UDN><serviceList>"
                    + "<service><serviceType>" + AVT + "</serviceType><controlURL>AVTransport</controlURL></service>"
                    + "<service><serviceType>" + RC + "</serviceType><controlURL>RenderingControl</controlURL></service>"
                    + "</serviceList></device></root>";
        } else {
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION").replace("\"", "");
            String action = soapAction.substring(soapAction.indexOf('#') + 1);
            Map<String, String> args = new LinkedHashMap<>();
            Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                args.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
            }
            Map<String, String> out = new LinkedHashMap<>();
            synchronized (state) {
                if (!act(state, action, args, out)) {
                    code = 500;
                }
            }
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : out.entrySet()) {
                body.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
            }
            reply = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + (code == 200 ? "<u:" + action + "Response xmlns:u=\"" + soapAction.substring(0, soapAction.indexOf('#')) + "\">"
                    + body + "</u:" + action + "Response>" : "<s:Fault><faultstring>UPnPError</faultstring></s:Fault>")
                    + "</s:Body></s:Envelope>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Carries out one action; false for an action it doesn't know or can't do now. */
    private static boolean act(State s, String action, Map<String, String> args, Map<String, String> out) {
        boolean loaded = !s.uri.isEmpty();
        switch (action) {
            case "SetAVTransportURI":
                s.uri = args.getOrDefault("CurrentURI", "");
                s.position = 0;
                s.transportState = "STOPPED";
                return true;
            // Play ignores its Speed argument, and position never advances while PLAYING; it
            // changes only through Seek, Stop and SetAVTransportURI.
            case "Play":
                s.transportState = loaded ? "PLAYING" : s.transportState;
                return loaded;
            case "Pause":
                s.transportState = loaded ? "PAUSED_PLAYBACK" : s.transportState;
                return loaded;
            case "Stop":
                s.transportState = loaded ? "STOPPED" : s.transportState;
                s.position = 0;
                return true;
            case "Seek":
                // Unit is ignored, whereas AVTransport's Seek reads Target by its Unit, such as
                // REL_TIME or TRACK_NR; here Target is always hours:minutes:seconds, clamped to
                // MEDIA_SECONDS.
                String[] t = args.getOrDefault("Target", "").split(":");
                if (!loaded || t.length != 3) {
                    return false;
                }
                s.position = Math.min(MEDIA_SECONDS, Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]));
                return true;
            case "GetPositionInfo":
                out.put("TrackURI", s.uri);
                out.put("TrackDuration", time(loaded ? MEDIA_SECONDS : 0));
                out.put("RelTime", time(s.position));
                return true;
            case "GetMediaInfo":
                out.put("CurrentURI", s.uri);
                out.put("MediaDuration", time(loaded ? MEDIA_SECONDS : 0));
                return true;
            case "GetTransportInfo":
                out.put("CurrentTransportState", s.transportState);
                out.put("CurrentTransportStatus", "OK");
                return true;
            // InstanceID and Channel are ignored: each renderer keeps one mute and one volume,
            // whereas RenderingControl keeps them per channel.
            case "SetMute":
                s.mute = "1".equals(args.get("DesiredMute")) || "true".equals(args.get("DesiredMute"));
                return true;
            case "GetMute":
                out.put("CurrentMute", s.mute ? "1" : "0");
                return true;
            case "SetVolume":
                s.volume = Math.max(0, Math.min(100, Integer.parseInt(args.getOrDefault("DesiredVolume", "0"))));
                return true;
            case "GetVolume":
                out.put("CurrentVolume", String.valueOf(s.volume));
                return true;
            default:
                return false;
        }
    }

    private static String time(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static void main(String[] args) throws Exception {
        MediaRenderer renderer = new MediaRenderer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1900).start();
        System.out.println(renderer.renderers.size() + " renderers answer SSDP searches on 127.0.0.1:" + renderer.getSsdpPort());
    }
}
