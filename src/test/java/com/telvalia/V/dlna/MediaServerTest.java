/*
 * Tests this phone's media server. The first test puts three temp files in a fake media store and
 * starts MainActivity with DLNA. A separate Cling stack then acts as the control point: it finds
 * the MediaServer device, browses its ContentDirectory and fetches each item's resource over HTTP.
 * The second test checks Utils.mapUriToLocalPath against ContentTree alone. media writes a file
 * with distinct bytes and inserts it, browse runs one Browse action to completion, and fetch
 * compares the served bytes with the file.
 */
package com.telvalia.V.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.provider.MediaStore;

import com.telvalia.V.FakeMediaStore;
import com.telvalia.V.TestHost;
import com.telvalia.V.dlna.dms.ContentNode;
import com.telvalia.V.dlna.dms.ContentTree;
import com.telvalia.V.dlna.dms.HttpServerTemp;
import com.telvalia.V.utils.Utils;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** This phone as a media server, browsed and fetched by a control point in the test network. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The content names the file, so each fetch can tell the three files apart.
	 */
	private File media(Uri table, long id, String name, String title, String mime) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), ("bytes of " + name).getBytes());
		FakeMediaStore.insert(table, id, file.getPath(), title, mime);
		return file;
	}

	@Test
	public void controlPointBrowsesAndFetchesPhoneMedia() throws Exception {
		FakeMediaStore.install();
		File[] files = { media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 11, "clip.mp4", "Holiday clip", "video/mp4"),
				media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 12, "song.mp3", "Morning song", "audio/mpeg"),
				media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 13, "photo.jpg", "Beach photo", "image/jpeg") };
		String[] titles = { "Holiday clip", "Morning song", "Beach photo" };
		String[] mimes = { "video/mp4", "audio/mpeg", "image/jpeg" };
		UpnpService cp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
		});
		TestHost.startMainWithDlna();
		try {
			cp.startup();
			UDADeviceType type = new UDADeviceType("MediaServer");
			cp.getControlPoint().search(new UDADeviceTypeHeader(type));
			// Waits up to thirty seconds for the search answer to register the device.
			TestHost.idleUntil(() -> !cp.getRegistry().getDevices(type).isEmpty(), 30000);
			Service<?, ?> cd = cp.getRegistry().getDevices(type).iterator().next()
					.findService(new UDAServiceType("ContentDirectory"));

			// The root holds one container per media type and no items directly.
			DIDLContent root = browse(cp, cd, ContentTree.ROOT_ID);
			assertEquals(3, root.getContainers().size());
			assertEquals(0, root.getItems().size());
			String header = DlnaServiceManager.getInstance().getHttpAddressHeader();
			for (int i = 0; i < 3; i++) {
				Container container = root.getContainers().get(i);
				DIDLContent children = browse(cp, cd, container.getId());
				assertEquals(1, children.getItems().size());
				Item item = children.getItems().get(0);
				Res res = item.getFirstResource();
				assertEquals(titles[i], item.getTitle());
				assertEquals(mimes[i], res.getProtocolInfo().getContentFormat());
				// The resource URL is the header followed by the item id, so the header serves as
				// the base address.
				assertEquals(header + item.getId(), res.getValue());
				assertEquals(mimes[i], fetch(res.getValue(), files[i]));
				// The id found by file path must be the same id the directory published.
				assertEquals(item.getId(), HttpServerTemp.getInstance().getIdByPath(files[i].getPath()));
			}
			// An id not in the tree gets 404.
			assertEquals(404, ((HttpURLConnection) new URL(header + "no-such-id").openConnection()).getResponseCode());

			// A file absent from the media store still gets an id by path and is served, typed
			// video/mp4 though its bytes are text.
			File pushed = tmp.newFile("notes.mp4");
			Files.write(pushed.toPath(), "not in the media store".getBytes());
			String url = "http://" + Utils.getLocalWifiAddress(RuntimeEnvironment.getApplication()) + ":"
					+ HttpServerTemp.getInstance().getPort() + "/" + HttpServerTemp.getInstance().getIdByPath(pushed.getPath());
			assertEquals("video/mp4", fetch(url, pushed));
		} finally {
			cp.shutdown();
			TestHost.stopDlna();
		}
	}

	/** Utils.mapUriToLocalPath: a request path names an item by its URL-decoded id; containers and unknown ids give null. */
	@Test
	public void requestPathMapsToItemFileOnly() {
		// The id contains a space and a plus, to test decoding.
		String id = "my clip+1";
		ContentTree.addNode(id, new ContentNode(new Item(id, "-1", "t", null, new DIDLObject.Class("object.item")), "/sd/c.mp4"));
		assertEquals("/sd/c.mp4", Utils.mapUriToLocalPath("/my%20clip%2B1"));
		// A plus in the path decodes to a space, while %2B stays a plus.
		assertEquals("/sd/c.mp4", Utils.mapUriToLocalPath("/my+clip%2B1"));
		// Containers map to no file, just as unknown ids do.
		assertNull(Utils.mapUriToLocalPath("/" + ContentTree.ROOT_ID));
		assertNull(Utils.mapUriToLocalPath("/unknown"));
	}

	private static DIDLContent browse(UpnpService cp, Service<?, ?> cd, String id) throws Exception {
		// One-slot arrays let the callbacks hand back their results.
		DIDLContent[] result = new DIDLContent[1];
		String[] error = new String[1];
		cp.getControlPoint().execute(new Browse(cd, id, BrowseFlag.DIRECT_CHILDREN) {
			@Override
			public void received(ActionInvocation<?> invocation, DIDLContent didl) {
				result[0] = didl;
			}

			@Override
			public void updateStatus(Status status) {
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
				error[0] = msg;
			}
		}).get();
		assertNull(error[0]);
		return result[0];
	}

	/** Asserts the URL serves the file's bytes; returns the Content-Type. */
	private static String fetch(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Reads the whole body and compares it byte for byte with the file.
		assertArrayEquals(Files.readAllBytes(file.toPath()), conn.getInputStream().readAllBytes());
		return conn.getContentType();
	}
}
