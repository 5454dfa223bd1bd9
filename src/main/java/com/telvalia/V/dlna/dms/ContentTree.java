package com.telvalia.V.dlna.dms;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media server's content: every container and item by its ContentDirectory object id. The
 * root container "0" always exists; the ids double as the HTTP paths that HttpServerTemp serves.
 */
public class ContentTree {

    public final static String ROOT_ID = "0";

    private static Map<String, ContentNode> contentMap = new ConcurrentHashMap<String, ContentNode>();

    static {
        Container root = new Container(ROOT_ID, "-1", "Root", null, new DIDLObject.Class("object.container"), 0);
        root.setRestricted(true);
        contentMap.put(ROOT_ID, new ContentNode(root));
    }

    public static boolean hasNode(String id) {
        return contentMap.containsKey(id);
    }

    /**
     * Null when no node has this id.
     */
    public static ContentNode getNode(String id) {
        return contentMap.get(id);
    }

    /**
     * A node with the same id is replaced.
     */
    public static void addNode(String id, ContentNode node) {
        contentMap.put(id, node);
    }

    /**
     * The id of an item node for this local file, or null when there is none.
     */
    static String findItemId(String fullPath) {
        for (Map.Entry<String, ContentNode> entry : contentMap.entrySet()) {
            if (entry.getValue().isItem() && fullPath.equals(entry.getValue().getFullPath())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
