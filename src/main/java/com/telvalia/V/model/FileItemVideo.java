/*
 * Video entry that adds duration, position, start position, thumbnail path, width and height,
 * written to the parcel after the base FileItem fields in a fixed order.
 */
package com.telvalia.V.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telvalia.V.utils.StringUtils;

import org.fourthline.cling.support.model.item.VideoItem;

public class FileItemVideo extends FileItem implements Parcelable {

    public long duration = 0;
    public long position = 0;
    public float startPos = 0;
    public String thumb_path;
    public int width;
    public int height;

    public FileItemVideo(){
        itemType = ItemType.VIDEO;
    }

    public FileItemVideo(VideoItem item){
        super(item);
        itemType = ItemType.VIDEO;
        // Duration comes from the first resource: a string made only of digits is parsed as a
        // number, and anything else, including null, goes to StringUtils.fromTimeString.
        String durationStr = item.getFirstResource().getDuration();
        // For example, "5000" takes the numeric branch, while "00:01:30.000" takes the time-string
        // branch; how each is converted is up to StringUtils.
        if(durationStr != null && TextUtils.isDigitsOnly(durationStr)){ // means it's a plain number
            duration = StringUtils.parseToLong(durationStr);
        }else{ // means it's a time string
            duration = StringUtils.fromTimeString(durationStr);
        }
        position = 0;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeLong(duration);
        dest.writeLong(position);
        dest.writeString(thumb_path);
        dest.writeInt(width);
        dest.writeInt(height);
        // startPos is written last, after width and height, and the Parcel constructor reads the
        // same sequence, so any new field must be added at the same point in both.
        dest.writeFloat(startPos);
    }

    public FileItemVideo(Parcel in){
        super(in);
        duration = in.readLong();
        position = in.readLong();
        thumb_path = in.readString();
        width = in.readInt();
        height = in.readInt();
        startPos = in.readFloat();
    }

    public static final Creator<FileItemVideo> CREATOR = new Creator<FileItemVideo>() {
        @Override
        public FileItemVideo[] newArray(int size) {
            return new FileItemVideo[size];
        }

        @Override
        public FileItemVideo createFromParcel(Parcel source) {
            return new FileItemVideo(source);
        }
    };
}
