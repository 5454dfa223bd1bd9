/*
 * Entry typed PARENT_FOLDER whose title is the given name.
 */
package com.telvalia.V.model;

public class FileItemFolderParent extends FileItem {


    public FileItemFolderParent(String name){
        this.title = name;
        itemType = ItemType.PARENT_FOLDER;
    }
}
