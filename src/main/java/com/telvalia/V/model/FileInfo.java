/*
 * Plain mutable record of a file's name, path, size, type, flags and playback numbers, with no
 * behavior of its own.
 */
package com.telvalia.V.model;

public class FileInfo {

    public String fileName;
    public String filePath;
    public long fileSize;
    public long dbId;
    public int fileType;
    public int Count;
    public boolean IsDir;
    public long ModifiedDate;
    public boolean Selected;
    public boolean canRead;
    public boolean canWrite;
    public boolean isHidden;
    public String mimeType;
    public int duration;
    public int position;

    /**
     * FileType names the codes 0 to 6, and these match FileItem.ItemType value for value, so a
     * fileType code means the same thing in both classes.
     */
    public final class FileType {
        public final static int PARENT_FOLDER = 0;
        public final static int FOLDER = 1;
        public final static int CLASS = 2;
        public final static int VIDEO = 3;
        public final static int AUDIO = 4;
        public final static int IMAGE = 5;
        public final static int FILE = 6;
    }
}
