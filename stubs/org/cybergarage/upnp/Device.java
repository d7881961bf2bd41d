// Stand-in for the CyberLink UPnP stack (not served by any registry): a device read from the description
// at its SSDP answer's LOCATION; its URL base is the description's URLBase, or else that LOCATION.
package org.cybergarage.upnp;

import org.cybergarage.upnp.ssdp.SSDPPacket;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {
    private final SSDPPacket ssdpPacket;
    private final String description;
    private final String urlBase;

    public Device(SSDPPacket ssdpPacket) throws Exception {
        this.ssdpPacket = ssdpPacket;
        URL location = new URL(ssdpPacket.getLocation());
        try (InputStream in = location.openStream()) {
            description = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String base = Action.element(description, "URLBase");
        urlBase = base != null ? base : ssdpPacket.getLocation();
    }

    public SSDPPacket getSSDPPacket() {
        return ssdpPacket;
    }

    public String getURLBase() {
        return urlBase;
    }

    public String getFriendlyName() {
        return Action.element(description, "friendlyName");
    }

    public String getUDN() {
        return Action.element(description, "UDN");
    }

    /** The service of that type, or null when the device has none. */
    public Service getService(String serviceType) throws Exception {
        Matcher m = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(description);
        while (m.find()) {
            if (serviceType.equals(Action.element(m.group(1), "serviceType"))) {
                return new Service(serviceType, new URL(new URL(urlBase), Action.element(m.group(1), "controlURL")));
            }
        }
        return null;
    }

    /** Posts a SOAP request; the answer's body, or null when the device refused it. */
    String post(URL control, String soapAction, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) control.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        conn.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // A refused request's fault body is dropped here, so its UPnP error code is lost, whereas
        // CyberLink's Action keeps it in its control status.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public class Service {
        private final String serviceType;
        private final URL controlURL;

        Service(String serviceType, URL controlURL) {
            this.serviceType = serviceType;
            this.controlURL = controlURL;
        }

        public Action getAction(String name) {
            return new Action(this, name);
        }

        String post(String action, String body) throws Exception {
            return Device.this.post(controlURL, serviceType + "#" + action, body);
        }

        String getServiceType() {
            return serviceType;
        }
    }
}
