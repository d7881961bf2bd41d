/*
 * Implements IController by posting every command to one worker thread, so actions reach the
 * renderer in call order and the caller never waits on the network. Each command sends one or two
 * UPnP actions through action(). On success it updates the remembered transport state and reports
 * to the monitor; on failure onError is reported and the rest of the chain is skipped. Every
 * monitor call is posted to the main thread through report.
 */
package com.seldatia.dlna.player.control;

import android.os.Handler;
import android.os.Looper;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Sends the renderer's AVTransport and RenderingControl actions one after another off the main thread,
 * and reports each answer to the monitor on the main thread.
 */
public class MultiPointController implements IController {

    private static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * With one thread, a command waits until the previous command's actions have been answered.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by the caller and read on the main thread inside report, hence volatile.
     */
    private volatile PlayerMonitor monitor;
    /**
     * Written on the worker thread and read by isPlaying on any thread.
     */
    private volatile String transportState = "";

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void play(Device device, String url) {
        worker.execute(() -> {
            // onPreparing is posted before any network call, so the monitor hears it even if the
            // URI is rejected.
            report(PlayerMonitor::onPreparing);
            // Play is only sent after SetAVTransportURI succeeds. The empty CurrentURIMetaData
            // sends the URI with no DIDL-Lite metadata.
            if (action(device, AVTRANSPORT, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", "") != null
                    && action(device, AVTRANSPORT, "Play", "Speed", "1") != null) {
                // The state is set locally, not read back, so it can differ from the renderer
                // until getTransportState is called.
                transportState = "PLAYING";
                report(PlayerMonitor::onPlay);
            }
        });
    }

    @Override
    public void pause(Device device) {
        worker.execute(() -> {
            if (action(device, AVTRANSPORT, "Pause") != null) {
                transportState = "PAUSED_PLAYBACK";
                report(PlayerMonitor::onPause);
            }
        });
    }

    /**
     * Plays on, from offset seconds when offset > 0.
     */
    @Override
    public void resume(Device device, int offset) {
        worker.execute(() -> {
            // An offset of 0 or less skips the seek and just plays, and a failed seek skips Play
            // too. Offset 95 seeks to 00:01:35 and then plays.
            if ((offset <= 0 || action(device, AVTRANSPORT, "Seek", "Unit", "REL_TIME", "Target", time(offset)) != null)
                    && action(device, AVTRANSPORT, "Play", "Speed", "1") != null) {
                transportState = "PLAYING";
                report(PlayerMonitor::onPlay);
            }
        });
    }

    @Override
    public void stop(Device device) {
        worker.execute(() -> {
            if (action(device, AVTRANSPORT, "Stop") != null) {
                transportState = "STOPPED";
                report(PlayerMonitor::onStop);
            }
        });
    }

    @Override
    public void seek(Device device, int offset) {
        worker.execute(() -> {
            // Offset 3725 sends Target "01:02:05".
            if (action(device, AVTRANSPORT, "Seek", "Unit", "REL_TIME", "Target", time(offset)) != null) {
                report(PlayerMonitor::onSeekComplete);
            }
        });
    }

    @Override
    public void setMute(Device device, boolean mute) {
        worker.execute(() -> {
            // UPnP booleans are sent as "1" or "0".
            if (action(device, RENDERING_CONTROL, "SetMute", "Channel", "Master", "DesiredMute", mute ? "1" : "0") != null) {
                report(m -> m.onMuteStatusChanged(mute));
            }
        });
    }

    @Override
    public void getVolume(Device device) {
        worker.execute(() -> {
            Action action = action(device, RENDERING_CONTROL, "GetVolume", "Channel", "Master");
            if (action != null) {
                int volume = Integer.parseInt(action.getArgumentValue("CurrentVolume"));
                report(m -> m.onVolumeChanged(volume));
            }
        });
    }

    @Override
    public void setVolume(Device device, int volume) {
        worker.execute(() -> {
            if (action(device, RENDERING_CONTROL, "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(volume)) != null) {
                // The event reports the requested volume, not a value read back from the renderer.
                report(m -> m.onVolumeChanged(volume));
            }
        });
    }

    @Override
    public void getMediaDuration(Device device) {
        worker.execute(() -> {
            Action action = action(device, AVTRANSPORT, "GetMediaInfo");
            if (action != null) {
                // A MediaDuration of "0:03:20" becomes 200 seconds.
                int seconds = seconds(action.getArgumentValue("MediaDuration"));
                report(m -> m.onGetMediaDuration(seconds));
            }
        });
    }

    @Override
    public void getPositionInfo(Device device) {
        worker.execute(() -> {
            Action action = action(device, AVTRANSPORT, "GetPositionInfo");
            if (action != null) {
                // A RelTime of "00:01:05.500" becomes 65, because fractional seconds are dropped.
                int seconds = seconds(action.getArgumentValue("RelTime"));
                report(m -> m.onProgressUpdated(seconds));
            }
        });
    }

    @Override
    public void getTransportState(Device device) {
        worker.execute(() -> {
            Action action = action(device, AVTRANSPORT, "GetTransportInfo");
            if (action != null) {
                // Stores the renderer's own state string, such as PLAYING or PAUSED_PLAYBACK, so
                // isPlaying follows the device after this call.
                transportState = action.getArgumentValue("CurrentTransportState");
                report(m -> m.onGetTransportState(transportState));
            }
        });
    }

    /**
     * Follows the last transport state that play, pause, resume, stop or getTransportState saw.
     */
    @Override
    public boolean isPlaying() {
        return "PLAYING".equals(transportState);
    }

    /**
     * Sends the action with InstanceID 0 and the argument pairs; the answered action, or null after onError.
     */
    private Action action(Device device, String serviceType, String name, String... args) {
        try {
            // Any exception here, such as a missing service or action, is handled like a failed
            // post.
            Device.Service service = device.getService(serviceType);
            Action action = service.getAction(name);
            action.setArgumentValue("InstanceID", "0");
            // args holds name/value pairs and must have even length: ("Unit", "REL_TIME",
            // "Target", "00:00:10") sets two arguments.
            for (int i = 0; i < args.length; i += 2) {
                action.setArgumentValue(args[i], args[i + 1]);
            }
            if (action.postControlAction()) {
                return action;
            }
        } catch (Exception e) {
            // reported below
        }
        // The error text is only the action name, such as "Play failed". Callers see null and skip
        // the steps that follow.
        report(m -> m.onError(name + " failed"));
        return null;
    }

    private void report(Consumer<PlayerMonitor> event) {
        // The monitor is read when the post runs, so whatever monitor is set at that moment hears
        // the event.
        main.post(() -> {
            if (monitor != null) {
                event.accept(monitor);
            }
        });
    }

    private static String time(int seconds) {
        // 3725 seconds gives "01:02:05". Hours are not capped at 24, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static int seconds(String time) {
        String[] parts = time.split(":");
        // Expects H:MM:SS with an optional fraction, so "1:02:05.9" gives 3725. Fewer than three
        // parts throws.
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
    }
}
