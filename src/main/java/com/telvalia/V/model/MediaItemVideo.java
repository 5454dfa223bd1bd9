/*
 * Video kind of MediaItem that passes title, path and mediaFrom straight to the MediaItem
 * constructor.
 */
package com.telvalia.V.model;

public class MediaItemVideo extends MediaItem {

    public MediaItemVideo(String title, String path, int mediaFrom) {
        super(title, path, mediaFrom);
    }
}
