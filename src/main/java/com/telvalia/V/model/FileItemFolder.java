/*
 * Folder entry typed FOLDER, adding isParent, false by default, and a count.
 */
package com.telvalia.V.model;

public class FileItemFolder extends FileItem {


    public boolean isParent = false;
    public int count;

    public FileItemFolder(){
        itemType = ItemType.FOLDER;
    }
}
