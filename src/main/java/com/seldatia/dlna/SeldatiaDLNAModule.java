/*
 * Connects a uni-app host to DLNA/UPnP media renderers through static methods. They start device
 * discovery, list found devices as JSON, select a renderer by UDN and forward play, pause, seek,
 * volume and status requests to one shared controller. Discovery and player events are not
 * returned to the caller: listener callbacks build JSON objects tagged with an "event" name and
 * push them onto a queue, which the host drains one entry at a time through getCallback. The
 * controller is created lazily by playVideo or setPlayMonitor, and the current device is held by
 * DLNADeviceManager, so control calls do nothing until both exist. Player events reach the queue
 * only after setPlayMonitor has registered its listener.
 */
package com.seldatia.dlna;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.seldatia.dlna.manager.DLNADeviceManager;
import com.seldatia.dlna.player.control.IController;
import com.seldatia.dlna.player.control.MultiPointController;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import org.cybergarage.upnp.Device;

public class SeldatiaDLNAModule extends UniDestroyableModule {

    /**
     * Shared by every module instance because it is static. It stays null until playVideo or
     * setPlayMonitor creates it, which is why the control methods check it before use.
     */
    private static IController mController;

    /**
     * Pending events in arrival order. addCallback keeps at most one entry per event name, so the
     * queue stays short even when events fire repeatedly.
     */
    private static Queue<JSONObject> callbackQueue = new ArrayDeque<JSONObject>();

    public static void startSearch() {
        // Stops any discovery already in progress first, so each call begins a new search reported
        // through this listener.
        DLNADeviceManager.getInstance().stopDiscovery();
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {

            @Override
            public void onStarted() {
                Log.d("==LyzmlDLNAModule==", "startSearch onStarted");

                JSONObject callback = new JSONObject();
                // Discovery events use their own code range: 0 started, 1 list changed, 2
                // finished. These codes overlap the player monitor codes, so the host must tell
                // the two apart by the "event" field.
                callback.put("code", 0);
                callback.put("desc", "search started!");

                addCallback(callback, "startSearch");
            }

            @Override
            public void onDeviceListChanged(List<Device> list) {
                Log.d("==LyzmlDLNAModule==", "startSearch onDeviceListChanged");

                JSONArray arr = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    Device dev = list.get(i);
                    JSONObject tmpJson = new JSONObject();
                    tmpJson.put("ip", getLocalIp(dev.getURLBase()));
                    tmpJson.put("name", dev.getFriendlyName());
                    tmpJson.put("udn", dev.getUDN());
                    // The USN comes from the device's SSDP packet and is included only here, not
                    // in getSearchResult.
                    tmpJson.put("usn", dev.getSSDPPacket().getUSN());
                    arr.add(tmpJson);

                    Log.d("==SeldatiaDLNAModule dev==", tmpJson.toJSONString());
                }

                JSONObject callback = new JSONObject();
                callback.put("code", 1);
                callback.put("desc", "search result change!");
                callback.put("result", arr);

                // addCallback drops any unread onDeviceListChanged entry, so the host only ever
                // sees the most recent full device list.
                addCallback(callback, "onDeviceListChanged");
            }

            @Override
            public void onFinished() {
                Log.d("==LyzmlDLNAModule==", "startSearch onFinished");

                JSONObject callback = new JSONObject();
                callback.put("code", 2);
                callback.put("desc", "search finished!");

                addCallback(callback, "finishedSearch");
            }
        });
    }

    /**
     * Builds a synchronous snapshot of the manager's current results with ip, name and udn. It
     * returns "[]" when the list is null or empty.
     */
    public static String getSearchResult() {
        List<Device> list = DLNADeviceManager.getInstance().getSearchResult();

        JSONArray arr = new JSONArray();
        if(list != null && list.size()>0){
            for (int i = 0; i < list.size(); i++) {
                Device dev = list.get(i);
                JSONObject tmpJson = new JSONObject();
                tmpJson.put("ip", getLocalIp(dev.getURLBase()));
                tmpJson.put("name", dev.getFriendlyName());
                tmpJson.put("udn", dev.getUDN());
                arr.add(tmpJson);
            }
        }

        return arr.toJSONString();
    }

    /**
     * Expects a JSON string with "udn" and "mediaURL". It returns a JSON string whose code is 0
     * when the play request was issued and 1 on bad parameters or an unknown or missing device.
     */
    public static String playVideo(String json) {

        JSONObject callback = new JSONObject();

        JSONObject tmpJson = JSONObject.parseObject(json);
        String udn = tmpJson.getString("udn");
        String mediaurl = tmpJson.getString("mediaURL");

        if (udn != null && udn.length() >0 && mediaurl != null && mediaurl.length() >0){
            // Created here as well as in setPlayMonitor, so playback works even if no monitor was
            // ever set.
            if (mController == null) {
                mController = new MultiPointController();
            }
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            // If the requested device is already current, the lookup is skipped; the empty branch
            // deliberately falls through to playback.
            if (current_dev != null && udn.equals(current_dev.getUDN())){

            }else{
                List<Device> list = DLNADeviceManager.getInstance().getSearchResult();
                Device found = null;
                if(list != null && list.size()>0){
                    for (int i = 0; i < list.size(); i++) {
                        Device dev = list.get(i);
                        // Linear scan of the latest search results. The first device whose UDN
                        // matches becomes the current device.
                        if (dev.getUDN().equals(udn)) {
                            DLNADeviceManager.getInstance().setCurrentDevice(dev);
                            found = dev;
                            break;
                        }
                    }
                }
                // Returns early without changing the current device, telling the host to search
                // again.
                if (found == null) {
                    callback.put("code", 1);
                    callback.put("desc", "设备不存在，请重新搜索");
                    return callback.toJSONString();
                }
            }

            // Read again because the lookup above may have replaced the current device. The null
            // branch below is reached only if the manager still reports no device.
            current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                // Code 0 only means the play request was handed to the controller. This method
                // does not inspect the outcome, which surfaces through the monitor events if one
                // is set.
                mController.play(current_dev, mediaurl);
                callback.put("code", 0);
                callback.put("desc", "播放成功");
            }else{
                callback.put("code", 1);
                callback.put("desc", "设备连接失败");
            }
        }else{
            // Reached when udn or mediaURL is missing or empty.
            callback.put("code", 1);
            callback.put("desc", "参数错误");
        }

        return callback.toJSONString();
    }

    /**
     * Like the other control methods, it silently does nothing when no device is selected or no
     * controller exists yet.
     */
    public static void pauseVideo() {
        Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
        if (current_dev != null){
            if (mController != null) {
                mController.pause(current_dev);
            }
        }
    }

    /**
     * The offset is passed to the controller unchanged.
     */
    public static void resumeVideo(int offset) {
        Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
        if (current_dev != null){
            if (mController != null) {
                mController.resume(current_dev, offset);
            }
        }
    }

    public static void stopVideo() {
        Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
        if (current_dev != null){
            if (mController != null) {
                mController.stop(current_dev);
            }
        }
    }

    /**
     * Walks every interface and address and keeps overwriting ip. The result is therefore the last
     * non-loopback IPv4 address in enumeration order, or "" if none exists or enumeration throws
     * SocketException.
     */
    public static String getIpAddress(){
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumerationNi = NetworkInterface.getNetworkInterfaces();
            while (enumerationNi.hasMoreElements()) {
                NetworkInterface networkInterface = enumerationNi.nextElement();
                Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Installs a listener that maps each player event to a fixed code, from 0 (onPreparing) to 13
     * (onGetMaxVolume), with any payload under "result". Calling it again hands the controller a
     * fresh listener.
     */
    public static void setPlayMonitor(){
        if (mController == null) {
            mController = new MultiPointController();
        }
        mController.setPlayMonitor(new IController.PlayerMonitor() {
            @Override
            public void onPreparing() {
                JSONObject callback = new JSONObject();
                callback.put("code", 0);
                callback.put("desc", "onPreparing");
                addCallback(callback, "onPreparing");
            }

            @Override
            public void onGetTransportState(String state) {
                JSONObject callback = new JSONObject();
                callback.put("code", 1);
                callback.put("desc", "onGetTransportState");
                // The transport state string is passed through exactly as the controller reports
                // it.
                callback.put("result", state);
                addCallback(callback, "onGetTransportState");
            }

            @Override
            public void onGetMediaDuration(int seconds) {
                JSONObject callback = new JSONObject();
                callback.put("code", 2);
                callback.put("desc", "onGetMediaDuration");
                callback.put("result", seconds);
                addCallback(callback, "onGetMediaDuration");
            }

            @Override
            public void onPlay() {
                JSONObject callback = new JSONObject();
                callback.put("code", 3);
                callback.put("desc", "onPlay");
                addCallback(callback, "onPlay");
            }

            @Override
            public void onPause() {
                JSONObject callback = new JSONObject();
                callback.put("code", 4);
                callback.put("desc", "onPause");
                addCallback(callback, "onPause");
            }

            @Override
            public void onStop() {
                JSONObject callback = new JSONObject();
                callback.put("code", 5);
                callback.put("desc", "onStop");
                addCallback(callback, "onStop");
            }

            @Override
            public void onVolumeChanged(int volume) {
                JSONObject callback = new JSONObject();
                callback.put("code", 6);
                callback.put("desc", "onVolumeChanged");
                callback.put("result", volume);
                addCallback(callback, "onVolumeChanged");
            }

            @Override
            public void onProgressUpdated(int seconds) {
                JSONObject callback = new JSONObject();
                callback.put("code", 7);
                callback.put("desc", "onProgressUpdated");
                callback.put("result", seconds);
                // Progress events can arrive often. Because addCallback replaces earlier unread
                // ones, only the latest position waits in the queue.
                addCallback(callback, "onProgressUpdated");
            }

            @Override
            public void onSeekComplete() {
                JSONObject callback = new JSONObject();
                callback.put("code", 8);
                callback.put("desc", "onSeekComplete");
                addCallback(callback, "onSeekComplete");
            }

            @Override
            public void onError(String message) {
                JSONObject callback = new JSONObject();
                callback.put("code", 9);
                callback.put("desc", "onError");
                callback.put("result", message);
                // Only the message string is forwarded; the host receives no further error detail.
                addCallback(callback, "onError");
            }

            @Override
            public void onMuteStatusChanged(boolean mute) {
                JSONObject callback = new JSONObject();
                callback.put("code", 10);
                callback.put("desc", "onMuteStatusChanged");
                callback.put("result", mute);
                addCallback(callback, "onMuteStatusChanged");
            }

            @Override
            public void onComplete() {
                JSONObject callback = new JSONObject();
                callback.put("code", 11);
                callback.put("desc", "onComplete");
                addCallback(callback, "onComplete");
            }

            @Override
            public void onPlayItemChanged() {
                JSONObject callback = new JSONObject();
                callback.put("code", 12);
                callback.put("desc", "onPlayItemChanged");
                addCallback(callback, "onPlayItemChanged");
            }

            @Override
            public void onGetMaxVolume(int volume) {
                JSONObject callback = new JSONObject();
                callback.put("code", 13);
                callback.put("desc", "onGetMaxVolume");
                callback.put("result", volume);
                addCallback(callback, "onGetMaxVolume");
            }
        });
    }

    /**
     * Reports false before any controller exists, instead of failing.
     */
    public static Boolean isPlaying() {
        if (mController == null) {
            return Boolean.FALSE;
        }
        return mController.isPlaying();
    }

    public static void seek(int offset) {
        if (mController != null) {
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                mController.seek(current_dev, offset);
            }
        }
    }

    public static void setMute(boolean mute) {
        if (mController != null) {
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                mController.setMute(current_dev, mute);
            }
        }
    }

    /**
     * Returns nothing. Whatever the controller learns about the volume can reach the host only
     * through monitor events in the queue, so setPlayMonitor must have been called.
     */
    public static void getVolume() {
        if (mController != null) {
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                mController.getVolume(current_dev);
            }
        }
    }

    public static void setVolume(int volume) {
        if (mController != null) {
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                mController.setVolume(current_dev, volume);
            }
        }
    }

    /**
     * Same pattern as getVolume. A duration would show up as an onGetMediaDuration entry (code 2)
     * in the queue.
     */
    public static void getMediaDuration() {
        if (mController != null) {
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                mController.getMediaDuration(current_dev);
            }
        }
    }

    public static void getPositionInfo() {
        if (mController != null) {
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                mController.getPositionInfo(current_dev);
            }
        }
    }

    public static void getTransportState() {
        if (mController != null) {
            Device current_dev = DLNADeviceManager.getInstance().getCurrentDevice();
            if (current_dev != null){
                mController.getTransportState(current_dev);
            }
        }
    }

    @Override
    public void destroy() {
        // Only discovery is stopped. The static controller, current device and queued events
        // remain for later instances.
        DLNADeviceManager.getInstance().stopDiscovery();
    }

    // Strips the scheme and port from a URL base, leaving the host part.
    private static String getLocalIp(String urlHead) {
        // Null or empty input is returned unchanged.
        if (urlHead != null && urlHead.length() > 0){
            String strResult = urlHead;

            // Removes every occurrence of the scheme prefix. The patterns contain no regex
            // metacharacters, so replaceAll acts as a literal replace.
            strResult = strResult.replaceAll("http://", "");
            strResult = strResult.replaceAll("https://", "");
            int portIndex = strResult.indexOf(":");
            if (portIndex >= 0) {
                strResult = strResult.substring(0, portIndex);
            }
            return strResult;
        }else{
            return urlHead;
        }
    }

    // Queues the event, replacing any pending entry for the same event.
    private static void addCallback(JSONObject json, String event) {
        // Stamps the event name. It serves as the key for duplicate removal below and lets the
        // host tell entries apart.
        json.put("event", event);
        Iterator<JSONObject> iterator = callbackQueue.iterator();
        while (iterator.hasNext()) {
            JSONObject next = iterator.next();
            // Every queued object came through this method, so "event" is always present on the
            // entries being compared.
            if (next.getString("event").equals(event)) {
                iterator.remove();
            }
        }

        // Appended at the tail. A replaced event therefore moves behind events queued after its
        // old copy.
        callbackQueue.add(json);
    }

    /**
     * Returns the oldest pending event as a JSON string, or null when the queue is empty. The host
     * polls repeatedly to drain it.
     */
    public static String getCallback() {
        if (callbackQueue.size() > 0) {
            return callbackQueue.poll().toJSONString();
        } else {
            return null;
        }
    }
}
