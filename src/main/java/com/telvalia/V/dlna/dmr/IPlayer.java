package com.telvalia.V.dlna.dmr;

import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;

import org.fourthline.cling.support.lastchange.LastChange;

/**
 * Playback backend driven by the AVTransport service.
 */
public interface IPlayer {
    void playDlnaVideo(FileItemVideo item);

    void playDlnaAudio(FileItemAudio item);

    void playDlnaImage(FileItemImage item);

    void play();

    void pause();

    void stop();

    /**
     * Both values go straight into ModelUtil.toTimeString when answering position and media info
     * queries.
     */
    long getPosition();

    long getDuration();

    /**
     * ImpAVTransportService calls this with the REL_TIME target scaled by 1000.
     */
    void seek(long timeInMs);

    int getVolume();

    void setVolume(long volume);

    boolean getMute();

    void setMute(boolean isMute);

    boolean isPlaying();

    boolean isPlayerLoaded();

    /**
     * call the function to tell transportlastchange to service
     *
     * @param transportlastchange
     */
    void setAVTransportLastChange(LastChange transportlastchange);

    /**
     * call the function to tell renderercontrollastchange to service
     *
     * @param renderercontrollastchange
     */
    void setRendererControlLastChange(LastChange renderercontrollastchange);
}
