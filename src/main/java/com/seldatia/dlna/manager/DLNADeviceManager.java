/*
 * Keeps one process-wide manager that searches the network for UPnP media renderers with a
 * ControlPoint. Each search starts a fresh list and a fresh ControlPoint. Found devices are
 * checked by UDN on the main thread so none appears twice, and the listener gets a copy of the
 * list whenever one is added. stopDiscovery drops the ControlPoint, which also stops that search's
 * pending onFinished. The device chosen for playback is held on its own and a new search does not
 * clear it.
 */
package com.seldatia.dlna.manager;

import android.os.Handler;
import android.os.Looper;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds UPnP media renderers and keeps the one that plays.
 */
public class DLNADeviceManager {

    public interface MediaRenderDeviceChangeListener {
        void onStarted();

        /** The whole current list, on every renderer found. */
        void onDeviceListChanged(List<Device> list);

        void onFinished();
    }

    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final int SEARCH_SECONDS = 3;
    private static final DLNADeviceManager instance = new DLNADeviceManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced at each search rather than cleared, so a list obtained earlier keeps the older
     * results.
     */
    private List<Device> searchResult = new ArrayList<>();
    private Device currentDevice;
    private ControlPoint controlPoint;

    public static DLNADeviceManager getInstance() {
        return instance;
    }

    /**
     * Searches on a background thread; the listener is called on the main thread.
     */
    public synchronized void startDiscovery(MediaRenderDeviceChangeListener listener) {
        List<Device> found = new ArrayList<>();
        searchResult = found;
        try {
            controlPoint = new ControlPoint();
        } catch (Exception e) {
            // If the ControlPoint cannot be made, onFinished is called without onStarted.
            listener.onFinished();
            return;
        }
        // cp is this search's own ControlPoint. Comparing it with controlPoint later shows whether
        // a newer search or stopDiscovery has replaced it.
        ControlPoint cp = controlPoint;
        listener.onStarted();
        new Thread(() -> {
            // Devices are checked and added on the main thread, so found is only changed there.
            cp.search(MEDIA_RENDERER, SEARCH_SECONDS, device -> main.post(() -> {
                for (Device d : found) {
                    if (d.getUDN().equals(device.getUDN())) {
                        return;
                    }
                }
                found.add(device);
                listener.onDeviceListChanged(new ArrayList<>(found));
            }));
            main.post(() -> {
                // onFinished is skipped when stopDiscovery or a newer search has replaced the
                // ControlPoint meanwhile.
                if (controlPoint == cp) {
                    listener.onFinished();
                }
            });
        }).start();
    }

    /**
     * Does nothing when no ControlPoint is held.
     */
    public synchronized void stopDiscovery() {
        if (controlPoint != null) {
            controlPoint.stop();
            controlPoint = null;
        }
    }

    /**
     * Returns the latest search's live list, which keeps growing on the main thread while that
     * search runs.
     */
    public List<Device> getSearchResult() {
        return searchResult;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(Device device) {
        currentDevice = device;
    }
}
