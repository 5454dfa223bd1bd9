package com.telvalia.V.model;

/**
 * Title, path and origin of a media item. mediaFrom takes the FileItem.ItemFrom values.
 */
public class MediaItem {

    public String title;
    public String path;
    public int mediaFrom;

    public MediaItem(String title, String path, int mediaFrom) {
        this.title = title;
        this.path = path;
        this.mediaFrom = mediaFrom;
    }
}
