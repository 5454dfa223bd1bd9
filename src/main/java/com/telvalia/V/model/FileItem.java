/*
 * Base media entry that moves between Android components as a Parcelable and can be turned into
 * DIDL-Lite metadata for a renderer. The audio, video and image subclasses append their own fields
 * after the base fields in both writeToParcel and their Parcel constructor, so each read order
 * must mirror its write order exactly. Items are built empty, from a Parcel, or from a Cling Item,
 * which supplies the title, the url and the mime type from its first resource.
 */
package com.telvalia.V.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;

public class FileItem implements Parcelable{

    /**
     * These are the codes stored in itemType: each subclass constructor sets its own code, and the
     * no-argument constructor uses FILE.
     */
    public static class ItemType {
        public final static int PARENT_FOLDER = 0;
        public final static int FOLDER = 1;
        public final static int CLASS = 2;
        public final static int VIDEO = 3;
        public final static int AUDIO = 4;
        public final static int IMAGE = 5;
        public final static int FILE = 6;
    }

    /**
     * ItemFrom names source codes 1 to 5; no field of FileItem stores one.
     */
    public static class ItemFrom {
        public final static int LOCAL = 1;
        public final static int DLNA_DMR = 2;
        public final static int DLNA_DMS = 3;
        public final static int AIRPLAY = 4;
        public final static int WEB = 5;
    }

    public long _id;
    public String title;
    public String path;
    public int itemType;
    public long file_size = 0;
    public long ModifiedDate;
    public String mimeType;
    public boolean isHidden;
    public String referer;

    public FileItem(){
        itemType = ItemType.FILE;
    }

    /**
     * Requires a first resource that has protocol info, since both are dereferenced directly. This
     * constructor does not set itemType, so it stays 0 (PARENT_FOLDER) unless a subclass assigns a
     * code after super.
     */
    public FileItem(Item item){
        this.title = item.getTitle();
        Res res  = item.getFirstResource();
        this.path = res.getValue();
        ProtocolInfo protocolInfo = res.getProtocolInfo();
        this.mimeType = protocolInfo.getContentFormatMimeType().toString();

    }

    /**
     * Reads the fields in the same order writeToParcel writes them; isHidden travels as an int,
     * where 1 means true and 0 means false.
     */
    protected FileItem(Parcel in) {
        _id = in.readLong();
        title = in.readString();
        path = in.readString();
        itemType = in.readInt();
        file_size = in.readLong();
        ModifiedDate = in.readLong();
        mimeType = in.readString();
        isHidden = in.readInt() != 0;
        referer = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeInt(itemType);
        dest.writeLong(file_size);
        dest.writeLong(ModifiedDate);
        dest.writeString(mimeType);
        dest.writeInt(isHidden?1:0);
        dest.writeString(referer);
    }

    /**
     * CREATOR always builds a plain FileItem, so a parcel written by a subclass must be read with
     * that subclass's own CREATOR to get its extra fields.
     */
    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }

        @Override
        public FileItem createFromParcel(Parcel source) {
            return new FileItem(source);
        }
    };

    // Escapes XML special characters; null stays null
    private static String escapeXml(String s){
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Builds a DIDL-Lite item for a renderer. The upnp:class comes from the runtime subclass;
     * folders and plain files get object.item; only a video names the MP4 profile. Title, mime
     * type and url are XML-escaped. A null one still becomes the text "null" through string
     * concatenation.
     */
    public static String createMetadata(FileItem item, String url){

        // The subclass is chosen by instanceof, so FileItemFolder, FileItemClass and
        // FileItemFolderParent all keep object.item.
        String itemType = "object.item";
        if(item instanceof FileItemAudio){
            itemType = "object.item.audioItem";
        }else if(item instanceof FileItemVideo){
            itemType = "object.item.videoItem";
        }else if(item instanceof FileItemImage){
            itemType = "object.item.imageItem";
        }

        // Size, duration and resolution are fixed text and are not taken from file_size or from a
        // subclass duration. For example, a FileItemAudio with mimeType audio/mpeg gives
        // protocolInfo http-get:*:audio/mpeg:DLNA.ORG_OP=01;… with no PN part.
        String xml = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"0\" parentID=\"3\" restricted=\"1\"><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><dc:title>"+ escapeXml(item.title) +"</dc:title><dc:date></dc:date><upnp:class>"+ itemType +"</upnp:class><res protocolInfo=\"http-get:*:"+ escapeXml(item.mimeType) +":"+ (item instanceof FileItemVideo ? "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;" : "") +"DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\" size=\"0\" duration=\"00:00:00.000\" resolution=\"0\">" + escapeXml(url) + "</res><upnp:albumArtURI dlna:profileID=\"JPEG_TN\"></upnp:albumArtURI></item></DIDL-Lite>";

        return xml;
    }

    @Override
    public boolean equals(Object o) {
        // Only the path is compared, so a video and an audio item with the same path are equal;
        // two null paths are also equal through TextUtils.equals.
        if(o == null || !(o instanceof FileItem))
            return false;
        else
            return TextUtils.equals(path,((FileItem)o).path);

    }

    @Override
    public int hashCode() {
        // This matches equals: items with the same path hash the same, and a null path hashes to
        // 0.
        return path == null ? 0 : path.hashCode();
    }
}
