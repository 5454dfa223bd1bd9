package com.telvalia.V.dlna.dms;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * One entry of ContentTree: either a container, or an item together with the local file it
 * stands for.
 */
public class ContentNode {

    private Container container;
    private Item item;
    private String fullPath;
    private boolean isItem;

    public ContentNode(Container container) {
        this.container = container;
        this.isItem = false;
    }

    public ContentNode(Item item, String fullPath) {
        this.item = item;
        this.fullPath = fullPath;
        this.isItem = true;
    }

    /**
     * Null for an item node.
     */
    public Container getContainer() {
        return container;
    }

    /**
     * Null for a container node.
     */
    public Item getItem() {
        return item;
    }

    /**
     * The local file of an item; null for a container.
     */
    public String getFullPath() {
        return fullPath;
    }

    public boolean isItem() {
        return isItem;
    }
}
