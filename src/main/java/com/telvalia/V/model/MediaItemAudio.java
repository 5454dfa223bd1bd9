/*
 * Audio kind of MediaItem that passes title, path and mediaFrom straight to the MediaItem
 * constructor.
 */
package com.telvalia.V.model;

public class MediaItemAudio extends MediaItem {

    public MediaItemAudio(String title, String path, int mediaFrom) {
        super(title, path, mediaFrom);
    }
}
