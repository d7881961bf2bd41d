// Stand-in for the CyberLink UPnP stack (not served by any registry): an SSDP search and the description of
// each device that answers. The search goes to the address in the system property upnp.ssdp.address
// (host:port), and to the SSDP multicast group only when that is unset.
package org.cybergarage.upnp;

import org.cybergarage.upnp.ssdp.SSDPPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ControlPoint {
    public interface DeviceChangeListener {
        void deviceAdded(Device device);
    }

    private final DatagramSocket socket;

    public ControlPoint() throws java.net.SocketException {
        socket = new DatagramSocket();
    }

    /** Sends one M-SEARCH for target and reports each device that answers within mx seconds; then returns. */
    public void search(String target, int mx, DeviceChangeListener listener) {
        String[] address = System.getProperty("upnp.ssdp.address", "239.255.255.250:1900").split(":");
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + address[0] + ":" + address[1]
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + mx + "\r\nST: " + target + "\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        long end = System.currentTimeMillis() + mx * 1000L;
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress(address[0], Integer.parseInt(address[1]))));
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (java.net.SocketTimeoutException e) {
                    break;
                }
                SSDPPacket packet = new SSDPPacket(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
                try {
                    listener.deviceAdded(new Device(packet));
                } catch (Exception e) {
                    // A device whose description can't be read is left out.
                }
            }
        } catch (Exception e) {
            // stop() closed the socket, or the network is unreachable: the search ends.
        } finally {
            // The socket is closed after this one search, so this ControlPoint cannot search
            // again, unlike CyberLink's, which keeps answering searches from start() until stop().
            socket.close();
        }
    }

    public void stop() {
        socket.close();
    }
}
