package com.telvalia.V.dlna.dms;

import com.telvalia.V.utils.Log;

import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * ContentDirectory of the media server, answering Browse from ContentTree. Sort criteria are
 * ignored; children come in the order they were added.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {
    private final Log log = new Log(getClass());

    /**
     * BrowseMetadata returns the object itself, BrowseDirectChildren the containers and items of a
     * container from firstResult on, at most maxResults of them (0 means all).
     */
    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                               long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        log.debug("browse " + objectID + " " + browseFlag);

        ContentNode node = ContentTree.getNode(objectID);
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }

        DIDLContent didl = new DIDLContent();
        long count;
        long total;
        if (browseFlag == BrowseFlag.METADATA) {
            if (node.isItem()) {
                didl.addItem(node.getItem());
            } else {
                didl.addContainer(node.getContainer());
            }
            count = 1;
            total = 1;
        } else {
            List<Object> children = new ArrayList<Object>();
            if (!node.isItem()) {
                Container container = node.getContainer();
                children.addAll(container.getContainers());
                children.addAll(container.getItems());
            }
            total = children.size();
            long end = maxResults == 0 ? total : Math.min(total, firstResult + maxResults);
            count = 0;
            for (long i = firstResult; i < end; i++) {
                Object child = children.get((int) i);
                if (child instanceof Container) {
                    didl.addContainer((Container) child);
                } else {
                    didl.addItem((Item) child);
                }
                count++;
            }
        }

        try {
            return new BrowseResult(new DIDLParser().generate(didl), count, total);
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }
}
