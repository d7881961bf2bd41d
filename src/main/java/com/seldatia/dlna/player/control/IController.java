/*
 * Declares the playback commands sent to a chosen renderer Device and the callbacks that report
 * their outcomes. Commands return nothing. Volume, duration, position, state and errors come back
 * only through the PlayerMonitor given to setPlayMonitor, so in MultiPointController events raised
 * while no monitor is set are lost.
 */
package com.seldatia.dlna.player.control;

import org.cybergarage.upnp.Device;

/**
 * Plays media on a renderer; each answer is reported through the PlayerMonitor.
 */
public interface IController {

    interface PlayerMonitor {
        void onPreparing();

        void onGetTransportState(String state);

        /**
         * Durations and positions are whole seconds.
         */
        void onGetMediaDuration(int seconds);

        void onPlay();

        void onPause();

        void onStop();

        void onVolumeChanged(int volume);

        void onProgressUpdated(int seconds);

        void onSeekComplete();

        void onError(String message);

        void onMuteStatusChanged(boolean mute);

        void onComplete();

        void onPlayItemChanged();

        void onGetMaxVolume(int volume);
    }

    void setPlayMonitor(PlayerMonitor monitor);

    void play(Device device, String url);

    void pause(Device device);

    /**
     * offset is in seconds from the start of the track.
     */
    void resume(Device device, int offset);

    void stop(Device device);

    void seek(Device device, int offset);

    void setMute(Device device, boolean mute);

    void getVolume(Device device);

    void setVolume(Device device, int volume);

    void getMediaDuration(Device device);

    void getPositionInfo(Device device);

    void getTransportState(Device device);

    boolean isPlaying();
}
