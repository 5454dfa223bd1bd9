/*
 * Image entry that adds a thumbnail path, written to the parcel after the base FileItem fields.
 */
package com.telvalia.V.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.fourthline.cling.support.model.item.ImageItem;

public class FileItemImage extends FileItem implements Parcelable {

    public String thumb_path;

    public FileItemImage(){
        itemType = ItemType.IMAGE;
    }

    /**
     * itemType is reset after super because FileItem(Item) leaves it at 0, which is PARENT_FOLDER.
     */
    public FileItemImage(ImageItem item){
        super(item);
        itemType = ItemType.IMAGE;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeString(thumb_path);
    }

    /**
     * Reads thumb_path last, after the base fields, which matches the order in which writeToParcel
     * writes it.
     */
    public FileItemImage(Parcel in){
        super(in);
        thumb_path = in.readString();
    }

    public static final Creator<FileItemImage> CREATOR = new Creator<FileItemImage>() {
        @Override
        public FileItemImage createFromParcel(Parcel in) {
            return new FileItemImage(in);
        }

        @Override
        public FileItemImage[] newArray(int size) {
            return new FileItemImage[size];
        }
    };
}
