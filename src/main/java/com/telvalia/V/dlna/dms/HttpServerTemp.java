package com.telvalia.V.dlna.dms;

import com.telvalia.V.utils.FileUtils;
import com.telvalia.V.utils.Log;
import com.telvalia.V.utils.Utils;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.Item;
import org.seamless.util.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * The one HTTP server of the app, on a port the system picks, listening on every interface. It
 * serves "/<id>" with the file of that ContentTree item, for the media server's items and for
 * local files handed to a renderer. It is started by the first getInstance() and runs until
 * stop().
 */
public class HttpServerTemp {
    private static final Log log = new Log(HttpServerTemp.class);
    private static final String FILE_PREFIX = "file-item-";

    private static HttpServerTemp instance = null;
    /**
     * Static, so an id is never given twice even when the server is started again.
     */
    private static int fileCount = 0;

    private final NanoHTTPD server;

    private HttpServerTemp() {
        server = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                return serveFile(session);
            }
        };
        try {
            server.start();
        } catch (IOException e) {
            log.error("http server start failed: " + e);
        }
        log.info("http server port: " + server.getListeningPort());
    }

    public static synchronized HttpServerTemp getInstance() {
        if (instance == null) {
            instance = new HttpServerTemp();
        }
        return instance;
    }

    public int getPort() {
        return server.getListeningPort();
    }

    /**
     * The id under which this local file is served; a file that no item stands for yet gets a new
     * item in ContentTree, outside every container.
     */
    public String getIdByPath(String path) {
        synchronized (HttpServerTemp.class) {
            String id = ContentTree.findItemId(path);
            if (id == null) {
                id = FILE_PREFIX + (++fileCount);
                File file = new File(path);
                Item item = new Item(id, "-1", file.getName(), null, new DIDLObject.Class("object.item"));
                item.addResource(new Res(MimeType.valueOf(FileUtils.getFileMimeType(path)), file.length(), null));
                ContentTree.addNode(id, new ContentNode(item, path));
            }
            return id;
        }
    }

    /**
     * Stops the server; the next getInstance() starts a new one.
     */
    public void stop() {
        synchronized (HttpServerTemp.class) {
            server.stop();
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * The file with the item's MIME type, from the byte a "Range: bytes=S-" request names on (a
     * renderer seeks so: createMetadata offers byte seeking, DLNA.ORG_OP=01); 404 when the id names
     * no item or the file cannot be read.
     */
    private NanoHTTPD.Response serveFile(NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        log.debug("http request: " + uri);

        String path = Utils.mapUriToLocalPath(uri);
        if (path == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        String mimeType = ContentTree.getNode(uri.substring(1)).getItem().getFirstResource()
                .getProtocolInfo().getContentFormat();

        File file = new File(path);
        FileInputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        long start = 0;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
        }
        try {
            in.skip(start);
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(range == null ? NanoHTTPD.Response.Status.OK
                : NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeType, in, file.length() - start);
        response.addHeader("Accept-Ranges", "bytes");
        if (range != null) {
            response.addHeader("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        return response;
    }
}
