// Stand-in for the CyberLink UPnP stack (not served by any registry): one SOAP action of a device's service.
package org.cybergarage.upnp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Action {
    private final Device.Service service;
    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<>();
    private String answer = "";

    Action(Device.Service service, String name) {
        this.service = service;
        this.name = name;
    }

    /**
     * Any argument name is kept and sent here, whereas CyberLink's Action sets only arguments that
     * its service description declares and ignores others.
     */
    public void setArgumentValue(String argument, String value) {
        arguments.put(argument, value);
    }

    /** Sends the action; false when the device can't be reached or refuses it. */
    public boolean postControlAction() {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name + " xmlns:u=\"" + service.getServiceType() + "\">");
        for (Map.Entry<String, String> arg : arguments.entrySet()) {
            body.append('<').append(arg.getKey()).append('>').append(escape(arg.getValue())).append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            answer = service.post(name, body.toString());
        } catch (Exception e) {
            answer = null;
        }
        return answer != null;
    }

    /** An argument of the device's answer. */
    public String getArgumentValue(String argument) {
        return element(answer, argument);
    }

    /** The text of the first element of that name in xml, with or without a namespace prefix. */
    static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>([^<]*)</").matcher(xml == null ? "" : xml);
        return m.find() ? unescape(m.group(3).trim()) : null;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
