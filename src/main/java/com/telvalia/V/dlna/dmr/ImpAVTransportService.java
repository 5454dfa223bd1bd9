/*
 * Implements the UPnP AVTransport actions for the local media renderer by passing a remote
 * controller's commands to an IPlayer. setAVTransportURI stores the new media, announces it
 * through LastChange eventing and moves the transport to STOPPED. It then works out whether the
 * item is video, audio or an image and starts the player, first from the metadata and then by
 * guessing from the URI. play, pause and stop call the player and then transportStateChanged,
 * which keeps currentTransportInfo and the evented TransportState and CurrentTransportActions in
 * step. Position and duration are read live from the player on each query.
 */
package com.telvalia.V.dlna.dmr;

import android.text.TextUtils;

import com.telvalia.V.dlna.dmr.StateMachine.MyRendererStoped;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;
import com.telvalia.V.utils.FileUtils;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.StringUtils;

import java.net.URI;
import java.util.List;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.AVTransportException;
import org.fourthline.cling.support.avtransport.impl.AVTransportService;
import org.fourthline.cling.support.avtransport.impl.AVTransportStateMachine;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PlayMode;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.xmlpull.v1.XmlPullParserException;

public class ImpAVTransportService extends AVTransportService {
    private final Log log = new Log(getClass());

    private IPlayer mPlayer;

    /**
     * Replaced by the constructor and by the synchronized transportStateChanged, and read without
     * a lock by getTransportInfo. volatile makes each new object visible to other threads.
     */
    private volatile TransportInfo currentTransportInfo;
    /**
     * Holds the URI and metadata from the last setAVTransportURI; getMediaInfo and getPositionInfo
     * read the URI from it.
     */
    private MediaInfo currentMediaInfo;
    private PositionInfo currentPositionInfo;


    public ImpAVTransportService(Class stateMachineDefinition, Class initialState, IPlayer play) {
        super(stateMachineDefinition, initialState);

        currentTransportInfo = new TransportInfo(TransportState.NO_MEDIA_PRESENT);

        currentMediaInfo = new MediaInfo();
        currentPositionInfo = new PositionInfo();

        mPlayer = play;
        // The player receives the same LastChange instance that this service sends its events
        // through.
        mPlayer.setAVTransportLastChange(getLastChange());
    }

    @Override
    public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        log.debug("getMediaInfo");

        // Rebuilt on each call so that the duration comes from the player. The URI and metadata
        // are kept, the track count is fixed at 1 and the medium is NETWORK.
        currentMediaInfo = new MediaInfo(currentMediaInfo.getCurrentURI(),
                currentMediaInfo.getCurrentURIMetaData(),
                new UnsignedIntegerFourBytes(1),
                ModelUtil.toTimeString(mPlayer.getDuration()),
                StorageMedium.NETWORK);

        return currentMediaInfo;
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        log.info("getPositionInfo===========");
        // Reports track 1 with the player's duration, and uses the player's position for both the
        // relative and the absolute time, so nothing is cached between calls.
        return new PositionInfo(
                1,
                ModelUtil.toTimeString(mPlayer.getDuration()),
                currentMediaInfo.getCurrentURI(),
                ModelUtil.toTimeString(mPlayer.getPosition()),
                ModelUtil.toTimeString(mPlayer.getPosition()));
    }

    /**
     * tell the controller device what this device can do
     */
    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    /**
     * tell the controller device what mode this device using
     */
    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new TransportSettings(PlayMode.NORMAL);
    }

    /**
     * this callback receive the video url sent by controller
     */
    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
        log.info("currentURI-->" + currentURI);
        log.info("currentURIMetaData-->" + currentURIMetaData);

        // Stored first, so getMediaInfo and getPositionInfo report this URI from now on even if no
        // parser recognises it.
        currentMediaInfo = new MediaInfo(currentURI, currentURIMetaData);
        currentPositionInfo = new PositionInfo(1, currentURIMetaData, currentURI);

        // URI.create throws IllegalArgumentException for a malformed string, which ends the call
        // before any event or state change.
        URI uri = URI.create(currentURI);
        getLastChange().setEventedValue(getDefaultInstanceID(),
                new AVTransportVariable.AVTransportURI(uri),
                new AVTransportVariable.CurrentTrackURI(uri));

        // The transport goes to STOPPED before the parsers below start the player. If it was
        // already STOPPED, no event is sent.
        transportStateChanged(TransportState.STOPPED);

        // try the metadata first, then fall back to guessing from the uri
        if (TextUtils.isEmpty(currentURIMetaData) ||
                (!parseMetaData(currentURIMetaData) && !parseMetaDataLite(currentURI, currentURIMetaData))) {
            // Reached when the metadata is empty or both parsers reject it. If parseURI also
            // fails, nothing is played and the transport stays STOPPED.
            parseURI(currentURI);
        }
    }

    /**
     * Parses the DIDL-Lite metadata with DIDLParser and acts on the first item only, turning a
     * video, audio or image item into the matching FileItem, passing it to the player and
     * returning true. It returns false for an unknown item class, for an empty item list (get(0)
     * throws and the exception is caught below) and for unparsable XML, so the caller can try the
     * next parser.
     */
    private boolean parseMetaData(String metaData) {
        log.debug("parseMetaData");
        try {

            DIDLParser didlParser = new DIDLParser();
            DIDLContent didlContent = didlParser.parse(metaData);
            Item i = didlContent.getItems().get(0);
            log.debug("Item Class:" + i.getClass().getName());

            if (i != null) {
                if (i instanceof VideoItem) {
                    log.debug("a VideoItem");

                    VideoItem vi = (VideoItem) i;
                    FileItemVideo item = new FileItemVideo();
                    item.title = vi.getTitle();
                    // The first resource's value is the media URL the player opens. Its protocol
                    // info supplies the MIME type, and its duration string is converted by
                    // StringUtils.fromTimeString.
                    item.path = vi.getFirstResource().getValue();
                    item.mimeType = vi.getFirstResource()
                            .getProtocolInfo()
                            .getContentFormatMimeType()
                            .toString();
                    item.duration = StringUtils.fromTimeString(vi.getFirstResource().getDuration());

                    mPlayer.playDlnaVideo(item);
                    return true;
                } else if (i instanceof AudioItem) {
                    log.debug("a AudioItem");

                    AudioItem ai = (AudioItem) i;
                    FileItemAudio item = new FileItemAudio();

                    List<DIDLObject.Property<?>> list = ai.getProperties();
                    // Properties are matched by descriptor name, ignoring case, so artist, album,
                    // date and genre fill the audio tags, with genre going into style. Entries
                    // with an empty name or value are skipped, and any other name is ignored.
                    for (DIDLObject.Property p : list) {
                        log.debug("DescriptorName:" + p.getDescriptorName() + "  value:" + p.getValue());

                        String descriptorName = p.getDescriptorName();
                        String value = p.getValue().toString();

                        if (TextUtils.isEmpty(descriptorName) || TextUtils.isEmpty(value)) {
                            continue;
                        }

                        if (descriptorName.equalsIgnoreCase("artist")) {
                            item.artist = value;
                        } else if (descriptorName.equalsIgnoreCase("album")) {
                            item.album = value;
                        } else if (descriptorName.equalsIgnoreCase("date")) {
                            item.date = value;
                        } else if (descriptorName.equalsIgnoreCase("genre")) {
                            item.style = value;
                        }
                    }

                    item.title = ai.getTitle();
                    item.path = ai.getFirstResource().getValue();
                    item.mimeType = ai.getFirstResource()
                            .getProtocolInfo()
                            .getContentFormatMimeType()
                            .toString();
                    item.duration = StringUtils.fromTimeString(ai.getFirstResource().getDuration());

                    mPlayer.playDlnaAudio(item);
                    return true;
                } else if (i instanceof ImageItem) {
                    log.debug("a ImageItem");

                    ImageItem ii = (ImageItem) i;
                    // Images carry no duration, so only the title, path and MIME type are set.
                    FileItemImage item = new FileItemImage();
                    item.title = ii.getTitle();
                    item.path = ii.getFirstResource().getValue();
                    item.mimeType = ii.getFirstResource()
                            .getProtocolInfo()
                            .getContentFormatMimeType()
                            .toString();

                    mPlayer.playDlnaImage(item);
                    return true;
                }
            }
        } catch (XmlPullParserException e) {
            // The parser's line and column point to where the metadata XML is malformed.
            log.debug("getColumnNumber:" + e.getColumnNumber());
            log.debug("getLineNumber:" + e.getLineNumber());
            log.debug(String.valueOf(e.getDetail()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fallback for metadata the DIDL parser rejects: it cuts the upnp:class and dc:title values
     * out with plain string searches. It then plays the given URL as video, audio or image, chosen
     * by the class prefix. It returns false when there is no upnp:class tag or when the class
     * matches none of the three prefixes.
     */
    private boolean parseMetaDataLite(String url, String metadata) {
        if (TextUtils.isEmpty(metadata)) {
            return false;
        }

        String tagStartClass = "<upnp:class";
        String tagEndClass = "</upnp:class>";
        String tagStartTitle = "<dc:title";
        String tagEndTitle = "</dc:title>";

        int index;

        // parse upnp:class
        if (metadata.contains(tagStartClass)) {
            index = metadata.indexOf(tagStartClass);
            // The value starts after the '>' that closes the opening tag, which may carry
            // attributes. For "<upnp:class>object.item.videoItem</upnp:class>" the substring is
            // "object.item.videoItem".
            index = metadata.indexOf(">", index);
            index += 1;
            int indexEnd = metadata.indexOf(tagEndClass);
            // A closing tag that is missing, or that comes before the start, gives an empty class,
            // which is rejected below.
            String strClass = indexEnd < index ? "" : metadata.substring(index, indexEnd);
            log.info("get class:" + strClass);

            // parse title
            index = metadata.indexOf(tagStartTitle);
            index = metadata.indexOf(">", index);
            index += 1;
            indexEnd = metadata.indexOf(tagEndTitle);
            // Here a missing end tag gives a null title rather than an empty one, and the item is
            // still played.
            String title = indexEnd < index ? null : metadata.substring(index, indexEnd);
            log.info("get title:" + title);

            if (!TextUtils.isEmpty(strClass)) {
                // startsWith also accepts subclasses such as object.item.videoItem.movie.
                if (strClass.startsWith("object.item.videoItem")) {
                    FileItemVideo item = new FileItemVideo();
                    item.title = title;
                    // Only the title and path are known here, and the path is the transport URI
                    // rather than a URL taken from the metadata.
                    item.path = url;
                    mPlayer.playDlnaVideo(item);
                    return true;
                } else if (strClass.startsWith("object.item.audioItem")) {
                    FileItemAudio item = new FileItemAudio();
                    item.title = title;
                    item.path = url;
                    mPlayer.playDlnaAudio(item);
                    return true;
                } else if (strClass.startsWith("object.item.imageItem")) {
                    FileItemImage item = new FileItemImage();
                    item.title = title;
                    item.path = url;
                    mPlayer.playDlnaImage(item);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Last resort when the metadata gives no answer: the media kind comes from
     * FileUtils.getUrlMediaType, where 1, 2 and 3 are handled as audio, video and image. One fixed
     * host prefix is also treated as video. Any other URI returns false without calling the
     * player.
     */
    private boolean parseURI(String uri) {
        log.debug("parseURI");

        int urlType = FileUtils.getUrlMediaType(uri);
        if (urlType == 1) { // audio
            FileItemAudio item = new FileItemAudio();
            item.path = uri;
            mPlayer.playDlnaAudio(item);
        } else if (urlType == 2) { // video
            FileItemVideo item = new FileItemVideo();
            item.path = uri;
            mPlayer.playDlnaVideo(item);
        } else if (urlType == 3) { // image
            FileItemImage item = new FileItemImage();
            item.path = uri;
            mPlayer.playDlnaImage(item);
        } else if (uri.startsWith("http://data.vod.itc.cn")) {
            FileItemVideo item = new FileItemVideo();
            item.path = uri;
            mPlayer.playDlnaVideo(item);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Stops playback unless the renderer is already stopped.
     */
    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        log.debug("get stop");
        // A stop that arrives while the state machine is already in MyRendererStoped is ignored,
        // so the player is not stopped twice and no event is repeated.
        if (!(getStateMachine().getCurrentState() instanceof MyRendererStoped)) {
            mPlayer.stop();
            transportStateChanged(TransportState.STOPPED);
        }
    }

    /**
     * Starts playback and changes the TransportState to TransportState.PLAYING.
     */
    @Override
    public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
        log.debug("get play");
        mPlayer.play();
        // The state is reported as PLAYING straight after the player is told to play, without
        // checking isPlaying.
        transportStateChanged(TransportState.PLAYING);
    }

    /**
     * Changes the TransportState to TransportState.PAUSED_PLAYBACK.
     */
    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        log.debug("pause");
        mPlayer.pause();
        transportStateChanged(TransportState.PAUSED_PLAYBACK);
    }

    public AVTransportStateMachine getStateMachine() {
        // Looks up the state machine for the default instance. On AVTransportException it prints
        // the stack trace and returns null.
        AVTransportStateMachine machine = null;
        try {
            machine = findStateMachine(getDefaultInstanceID());
        } catch (AVTransportException e) {
            e.printStackTrace();
        }
        return machine;
    }

    /**
     * Brings the playback position on the device to a given value.
     * Only the REL_TIME seek mode is supported.
     */
    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
        log.debug("seek :unit:" + unit + " target:" + target);

        // valueOrExceptionOf throws for an unknown unit name, so only recognised SeekMode values
        // reach the check below.
        SeekMode seekMode = SeekMode.valueOrExceptionOf(unit);

        log.debug("seek::" + seekMode.toString());
        if (seekMode.equals(SeekMode.REL_TIME)) {
            // The target is converted by StringUtils.fromTimeString and multiplied by 1000 because
            // IPlayer.seek takes milliseconds, so a parsed value of 90 becomes 90000.
            long secms = StringUtils.fromTimeString(target) * 1000;
            mPlayer.seek(secms);
            log.debug("seek time in second:" + secms);
        } else {
            // Any other mode, such as TRACK_NR, fails with IllegalArgumentException rather than
            // AVTransportException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the current transport info.
     */
    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return currentTransportInfo;
    }

    /**
     * Synchronized with getCurrentTransportActions, so reading, replacing and eventing the state
     * here cannot interleave with another change. A call with the current state changes nothing
     * and sends no event.
     */
    protected synchronized void transportStateChanged(TransportState newState) {

        TransportState currentTransportState = currentTransportInfo.getCurrentTransportState();

        log.info("Current state is: " + currentTransportState + ", changing to new state: " + newState);
        if (!currentTransportState.equals(newState)) {
            currentTransportInfo = new TransportInfo(newState);

            // currentTransportInfo is replaced first, so getCurrentTransportActions reports the
            // actions of the new state. Going from PAUSED_PLAYBACK to PLAYING, the event carries
            // Stop, Pause and Seek.
            getLastChange().setEventedValue(getDefaultInstanceID(),
                    new AVTransportVariable.TransportState(newState),
                    new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions()));
        }
    }

    public synchronized TransportAction[] getCurrentTransportActions() {
        TransportState state = currentTransportInfo.getCurrentTransportState();
        // States not listed below, such as TRANSITIONING, keep this empty array.
        TransportAction[] actions = new TransportAction[0]; // default no actions
        log.info("getCurrentTransportActions currentState:" + state);
        switch (state) {
            case STOPPED:
                actions = new TransportAction[]{
                        TransportAction.Play
                };
                break;
            case PLAYING:
                actions = new TransportAction[]{
                        TransportAction.Stop,
                        TransportAction.Pause,
                        TransportAction.Seek
                };
                break;
            case PAUSED_PLAYBACK:
                actions = new TransportAction[]{
                        TransportAction.Stop,
                        TransportAction.Pause,
                        TransportAction.Seek,
                        TransportAction.Play
                };
                break;
            case NO_MEDIA_PRESENT:
                actions = new TransportAction[]{
                        TransportAction.Stop
                };
                break;
        }
        return actions;
    }
}
