/*
 * Builds a UPnP MediaServer device (type MediaServer, version 1) that carries two annotation-bound
 * services, ContentDirectoryService and ConnectionManagerService. Each service is run by a
 * DefaultServiceManager. The constructor only builds the device. prepareMediaServer then fills the
 * shared ContentTree with three containers under its root and one item per MediaStore row. Each
 * item's resource URL is this host, the HTTP server's port and the item id. destory takes the
 * containers off the root again and recounts it. The container fields must be set before addItems
 * runs, because addItems picks the item class by comparing its argument with them.
 */
package com.telvalia.V.dlna.dms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.UUIDFactory;
import com.telvalia.V.utils.Utils;

import org.fourthline.cling.binding.LocalServiceBinder;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.seamless.util.MimeType;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The UPnP MediaServer device: a ContentDirectory over ContentTree and a ConnectionManager. Its
 * items are the phone's videos, audio and images from MediaStore, served by HttpServerTemp.
 */
public class MediaServer {

    /**
     * Used both in the UPnP device type and in the seed of the UDN, so changing it also changes
     * the UDN.
     */
    private static final String deviceType = "MediaServer";
    private static final int version = 1;
    private static final ManufacturerDetails manufacturerDetails = new ManufacturerDetails("ExampleVendor", "http://www.vendor.example");
    private static final ModelDetails modelDetails = new ModelDetails("KX Media Server", "MediaServer on Android", "1", "http://www.vendor.example/android/mediaserver");

    /**
     * Container ids. They are also the ContentTree keys of the containers, so they must not clash
     * with any other key there.
     */
    private static final String VIDEO_ID = "1";
    private static final String AUDIO_ID = "2";
    private static final String IMAGE_ID = "3";
    /**
     * The prefixes keep item ids distinct when the same _ID value appears in more than one query:
     * row 42 gives "video-item-42" from videos and "audio-item-42" from audio.
     */
    private static final String VIDEO_PREFIX = "video-item-";
    private static final String AUDIO_PREFIX = "audio-item-";
    private static final String IMAGE_PREFIX = "image-item-";

    private final Log log = new Log(getClass());
    private Context mContext;
    /**
     * Read by getAddress, so every item URL is built on this address.
     */
    private InetAddress mAddress;
    private LocalDevice device;
    /**
     * Kept so destory removes exactly these objects and addItems can tell the three containers
     * apart by identity.
     */
    private Container videoContainer;
    private Container audioContainer;
    private Container imageContainer;

    /**
     * name is the friendly name; without one the device is called after the phone model and the
     * last part of its Wi-Fi address, as the renderer is. The UDN is made from the renderer's id,
     * so it stays the same across restarts without being the renderer's.
     */
    public MediaServer(Context context, String name, InetAddress address) {
        mContext = context;
        mAddress = address;

        String friendlyName = name != null ? name
                : "KX Media Server(" + Build.MODEL + "@" + Utils.getLocalIpAddressLast(mContext) + ")";
        // nameUUIDFromBytes gives a name-based UUID, so the same id string always yields the same
        // UDN.
        UDN udn = new UDN(UUID.nameUUIDFromBytes((UUIDFactory.id(mContext) + "-" + deviceType)
                .getBytes(StandardCharsets.UTF_8)));
        DeviceDetails details = new DeviceDetails(friendlyName, manufacturerDetails, modelDetails);

        // The binder reads the UPnP annotations on each service class to build its LocalService
        // metadata.
        LocalServiceBinder binder = new AnnotationLocalServiceBinder();

        @SuppressWarnings("unchecked")
        LocalService<ContentDirectoryService> contentDirectoryService = binder.read(ContentDirectoryService.class);
        // The manager creates the service implementation through its no-argument constructor when
        // the service is first used.
        contentDirectoryService.setManager(new DefaultServiceManager<ContentDirectoryService>(
                contentDirectoryService, ContentDirectoryService.class));

        @SuppressWarnings("unchecked")
        LocalService<ConnectionManagerService> connectionManagerService = binder.read(ConnectionManagerService.class);
        connectionManagerService.setManager(new DefaultServiceManager<ConnectionManagerService>(
                connectionManagerService, ConnectionManagerService.class));

        try {
            // LocalDevice validates the whole model. A ValidationException is rethrown unchecked,
            // so a bad model makes the constructor fail.
            device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType(deviceType, version), details,
                    new LocalService[] { contentDirectoryService, connectionManagerService });
        } catch (ValidationException e) {
            throw new RuntimeException(e);
        }
        log.info("MediaServer device created: " + friendlyName);
    }

    public LocalDevice getDevice() {
        return device;
    }

    /**
     * "host:port" of the HTTP server that serves the items.
     */
    public String getAddress() {
        // The port is read at every call, so item URLs carry whatever port the HTTP server reports
        // when prepareMediaServer runs.
        return mAddress.getHostAddress() + ":" + HttpServerTemp.getInstance().getPort();
    }

    /**
     * Puts one container each for videos, audio and images under the root of ContentTree and
     * fills them from MediaStore. Blocks on the queries, so it runs off the main thread.
     */
    public void prepareMediaServer() {
        Container root = ContentTree.getNode(ContentTree.ROOT_ID).getContainer();

        // The field must be assigned before addItems, which compares its argument with
        // videoContainer and audioContainer. Images fall to the else branch.
        videoContainer = addContainer(root, VIDEO_ID, "Videos");
        addItems(videoContainer, VIDEO_PREFIX, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        audioContainer = addContainer(root, AUDIO_ID, "Audios");
        addItems(audioContainer, AUDIO_PREFIX, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        imageContainer = addContainer(root, IMAGE_ID, "Images");
        addItems(imageContainer, IMAGE_PREFIX, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Takes the three containers off the root again, so the next MediaServer does not list them
     * twice. The items stay in ContentTree and go on being served.
     */
    public void destory() {
        Container root = ContentTree.getNode(ContentTree.ROOT_ID).getContainer();
        root.getContainers().remove(videoContainer);
        root.getContainers().remove(audioContainer);
        root.getContainers().remove(imageContainer);
        // Keeps the root count equal to its remaining containers: three of ours alone on the root
        // go down to 0.
        root.setChildCount(root.getContainers().size());
    }

    private Container addContainer(Container root, String id, String title) {
        // Parent is the root, and the child count starts at 0 until addItems sets it.
        Container container = new Container(id, ContentTree.ROOT_ID, title, null, new DIDLObject.Class("object.container"), 0);
        container.setRestricted(true);
        root.addContainer(container);
        // The root's child count counts containers only.
        root.setChildCount(root.getContainers().size());
        // Registers the container so a lookup by its id finds it.
        ContentTree.addNode(id, new ContentNode(container));
        return container;
    }

    private void addItems(Container container, String prefix, Uri uri) {
        // The order matters: cols[0] to cols[4] are read by index below.
        String[] cols = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE
        };
        String urlPrefix = "http://" + getAddress() + "/";
        Cursor cursor = null;
        try {
            // No selection and no sort order, so every row of the table is returned in the
            // provider's default order.
            cursor = mContext.getContentResolver().query(uri, cols, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The _ID gets the container's prefix: _ID 7 in the audio table becomes
                    // "audio-item-7". The same string serves as the DIDL id, the URL path and the
                    // ContentTree key.
                    String id = prefix + cursor.getLong(cursor.getColumnIndexOrThrow(cols[0]));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(cols[1]));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(cols[2]));
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(cols[3]));
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(cols[4]));

                    // MimeType.valueOf parses "type/subtype". If it throws, the catch below ends
                    // the scan for this container and keeps the items already added.
                    Res res = new Res(MimeType.valueOf(mimeType), size, urlPrefix + id);
                    Item item;
                    // Identity comparison against the fields, so this works only for the three
                    // containers made in prepareMediaServer.
                    if (container == videoContainer) {
                        item = new VideoItem(id, container.getId(), title, null, res);
                    } else if (container == audioContainer) {
                        item = new AudioItem(id, container.getId(), title, null, res);
                    } else {
                        item = new ImageItem(id, container.getId(), title, null, res);
                    }
                    item.setRestricted(true);
                    container.addItem(item);
                    // The file path is stored in the node beside the item, keyed by the same id as
                    // in the URL.
                    ContentTree.addNode(id, new ContentNode(item, path));
                }
                // Reached only with a cursor. With a null cursor, or after an exception, the count
                // stays as addContainer or the last call left it.
                container.setChildCount(container.getItems().size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        log.info(container.getTitle() + ": " + container.getChildCount() + " items");
    }
}
