/*
 * Entry whose title is the given class name and whose type is CLASS.
 */
package com.telvalia.V.model;

public class FileItemClass extends FileItem {

    public FileItemClass(String class_name){
        this.title = class_name;
        itemType = ItemType.CLASS;
    }
}
