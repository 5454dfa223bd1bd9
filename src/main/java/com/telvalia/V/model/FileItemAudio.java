/*
 * Audio entry that adds album, artist, date, style, duration and position to FileItem and writes
 * them to the parcel after the base fields.
 */
package com.telvalia.V.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvalia.V.utils.Log;

import org.fourthline.cling.support.model.item.AudioItem;

public class FileItemAudio extends FileItem implements Parcelable {

    private Log log = new Log(getClass());
    public String album;
    public String artist;
    public String date;
    public String style;
    public long duration;
    public long position;

    public FileItemAudio(){
        itemType = ItemType.AUDIO;
    }

    /**
     * Must read album, artist, date, style, duration and position in exactly the order
     * writeToParcel writes them after super; otherwise the values shift into the wrong fields.
     */
    protected FileItemAudio(Parcel in) {
        super(in);
        album = in.readString();
        artist = in.readString();
        date = in.readString();
        style = in.readString();
        duration = in.readLong();
        position = in.readLong();
    }


    /**
     * Only artist is taken from the AudioItem, through its creator, while album, date and style
     * stay null and duration stays 0. itemType is set after super because FileItem(Item) leaves it
     * at 0.
     */
    public FileItemAudio(AudioItem item){
        super(item);
        itemType = ItemType.AUDIO;
        this.artist = item.getCreator();

    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(date);
        dest.writeString(style);
        dest.writeLong(duration);
        dest.writeLong(position);
    }

    /**
     * This Creator is used when reading a FileItemAudio back, and it must match the class that
     * actually wrote the parcel.
     */
    public static final Creator<FileItemAudio> CREATOR = new Creator<FileItemAudio>() {
        @Override
        public FileItemAudio[] newArray(int size) {
            return new FileItemAudio[size];
        }

        @Override
        public FileItemAudio createFromParcel(Parcel source) {
            return new FileItemAudio(source);
        }
    };
}
