/*
 * Image kind of MediaItem that passes title, path and mediaFrom straight to the MediaItem
 * constructor.
 */
package com.telvalia.V.model;

public class MediaItemImage extends MediaItem {

    public MediaItemImage(String title, String path, int mediaFrom) {
        super(title, path, mediaFrom);
    }
}
