// Stand-in for the CyberLink UPnP stack (not served by any registry): the headers of one SSDP search answer.
package org.cybergarage.upnp.ssdp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SSDPPacket {
    private final Map<String, String> headers = new HashMap<>();

    public SSDPPacket(String message) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
    }

    public String getUSN() {
        return headers.get("USN");
    }

    public String getLocation() {
        return headers.get("LOCATION");
    }
}
