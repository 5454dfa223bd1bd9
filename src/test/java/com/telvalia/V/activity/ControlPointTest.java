/*
 * Drives the renderer picker, DlnaControlPointActivity and ShowImage's push against a real
 * gmediarender peer, and checks results by asking the renderer over SOAP instead of reading the
 * app's own state. Each networked test starts the peer and then the DLNA stack through
 * startRendererAndApp, and its finally block calls TestHost.stopDlna and stopPeer, because the
 * service and manager statics outlive a test. The picker helpers wait until the list shows exactly
 * this phone and the renderer, then tap a row and check which screen the picker started. The
 * metadata test needs no network: it parses FileItem.createMetadata back with cling's DIDLParser.
 */
package com.telvalia.V.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.V.App;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.R;
import com.telvalia.V.TestHost;
import com.telvalia.V.dlna.dms.HttpServerTemp;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.item.Item;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The renderer picker, the control point and ShowImage's push against Debian's gmediarender. */
@RunWith(RobolectricTestRunner.class)
public class ControlPointTest {
	/**
	 * Given to gmediarender with -u, so the renderer can be recognised: every intent the picker
	 * starts or returns for it must carry exactly this value under Key_Intent_DLNA_UDN.
	 */
	private static final String UDN = "5a9d2e2a-0000-4000-8000-000000000001";

	/**
	 * Each test gets a fresh folder for its media files and the peer's output, which JUnit deletes
	 * after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by startRendererAndApp and ended in each test's finally block; the first test also ends
	 * it mid-test, and destroying a process that has already ended has no effect.
	 */
	private Process renderer;

	/**
	 * Starts gmediarender on v1, headless: it plays into GStreamer's fakesink at the media's own pace and keeps
	 * showing an image, as a screen does; then the app.
	 */
	private void startRendererAndApp() throws Exception {
		// -f is the name the picker shows, -u the UDN above, -I the interface v1, -p a fixed port
		// that ask's URL depends on. Both sinks use sync=true so playback runs in real time, which
		// the position and end-of-track checks rely on; imagefreeze keeps a pushed image going as
		// a stream.
		renderer = TestHost.startPeer(tmp.newFile("out"), "gmediarender", "-f", "Test Renderer", "-u", UDN, "-I", "v1",
				"-p", "49494", "--gstout-audiopipe", "fakesink sync=true",
				"--gstout-videopipe", "imagefreeze ! fakesink sync=true");
		// The app starts only after the peer is launched; startMainWithDlna waits until the
		// renderer and the media server are published.
		TestHost.startMainWithDlna();
	}

	/** Calls an action of the renderer's AVTransport or RenderingControl and returns one value of the answer. */
	private static String ask(String service, String action, String args, String out) {
		// Builds the SOAP envelope by hand, InstanceID 0 followed by args, posts it to the
		// service's control URL and takes the text of the first element named out with a regex.
		try {
			// AVTransport goes to rendertransport1; every other service name goes to
			// rendercontrol1.
			HttpURLConnection c = (HttpURLConnection) new URL("http://10.77.0.2:49494/upnp/control/"
					+ (service.equals("AVTransport") ? "rendertransport1" : "rendercontrol1")).openConnection();
			String type = "urn:schemas-upnp-org:service:" + service + ":1";
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			// The SOAPACTION header is the quoted service type, a #, and the action, e.g.
			// "urn:schemas-upnp-org:service:AVTransport:1#GetMediaInfo".
			c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
			c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
					+ " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>")
					.getBytes());
			// Only &amp; is unescaped, which turns a URI with several query parameters back into
			// the form the test compares with; when the element is absent the result is an empty
			// string.
			Matcher m = Pattern.compile("<" + out + ">([^<]*)<").matcher(new String(c.getInputStream().readAllBytes()));
			return m.find() ? m.group(1).replace("&amp;", "&") : "";
		} catch (java.io.IOException e) {
			// Returning the exception text instead of throwing lets idleUntil keep polling while
			// the renderer does not answer yet or has gone; that text, which starts with the
			// exception's class name, never equals an expected value.
			return e.toString();
		}
	}

	/**
	 * Shorthand for an AVTransport action that takes no arguments.
	 */
	private static String ask(String action, String out) {
		return ask("AVTransport", action, "", out);
	}

	/** Runs the app until the renderer plays this URI. */
	private static void untilPlaying(String uri) {
		// The URI and the PLAYING state must hold together, so a renderer that has taken the URI
		// but not started it does not pass.
		TestHost.idleUntil(() -> uri.equals(ask("GetMediaInfo", "CurrentURI"))
				&& "PLAYING".equals(ask("GetTransportInfo", "CurrentTransportState")), 20000);
	}

	/**
	 * The URL under which the app's HTTP server serves a local file: phone address, the server's
	 * port and the id the server mapped this path to, which is what the control point must push
	 * for a local item.
	 */
	private static String served(File file) {
		return "http://" + TestHost.PHONE_ADDRESS + ":" + HttpServerTemp.getInstance().getPort() + "/"
				+ HttpServerTemp.getInstance().getIdByPath(file.getPath());
	}

	/**
	 * Fills the public fields in place and returns the same object, so typed items can be built
	 * inline inside list literals.
	 */
	private static <T extends FileItem> T item(T item, String title, String path, String mime) {
		item.title = title;
		item.path = path;
		item.mimeType = mime;
		return item;
	}

	/** Opens the picker as a long press does and runs it until it lists this phone and the renderer. */
	private static DlnaDmrPicker picker(Intent intent) {
		// setup runs the activity through create, start and resume, so discovery is already under
		// way when the wait begins.
		DlnaDmrPicker picker = Robolectric.buildActivity(DlnaDmrPicker.class, intent).setup().get();
		ListView list = picker.findViewById(R.id.page_dlna_dmr_list);
		// Passes only on exactly these two rows in this order; an extra or missing row keeps it
		// polling until the 30 s limit.
		TestHost.idleUntil(() -> {
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.file_item_name);
				rows.add(name.getText().toString());
			}
			return rows.equals(Arrays.asList("This phone", "Test Renderer"));
		}, 30000);
		return picker;
	}

	/** Taps a row of the picker and returns the screen it started. */
	private static Intent pick(DlnaDmrPicker picker, int row, Class<?> screen) {
		// performItemClick with a null view reaches the list's item listener with this position
		// and id; after the tap the picker must be finishing.
		ListView list = picker.findViewById(R.id.page_dlna_dmr_list);
		list.performItemClick(null, row, row);
		assertTrue(picker.isFinishing());
		// Read from the application's shadow, where Robolectric records activities started from
		// any context.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * The intent a local page's long press sends: list type, the flag that adds "This phone" as
	 * the first row, whether the picker returns a result instead of starting a screen, and the
	 * items.
	 */
	private static Intent list(int type, boolean forResult, ArrayList<? extends FileItem> items) {
		return new Intent(RuntimeEnvironment.getApplication(), DlnaDmrPicker.class)
				.putExtra(App.Key_Intent_FileItemList_Type, type).putExtra(App.Key_Intent_Dlna_Picker_With_local, true)
				.putExtra(App.Key_Intent_For_Result, forResult).putParcelableArrayListExtra(App.Key_Intent_FileItemList, items);
	}

	/**
	 * Identifies the button's current image by the resource its drawable was created from, so it
	 * can be compared with R.drawable ids.
	 */
	private static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/**
	 * a lasts 8 s and is a URL item served by a separate HTTP server; b lasts 30 s and is a local
	 * path, so the two items reach the renderer by different routes.
	 */
	@Test
	public void controlPointPushesFileAndUrlAndControlsRenderer() throws Exception {
		File a = tmp.newFile("a.wav");
		TestHost.writeWav(a, 8);
		File b = tmp.newFile("b.wav");
		TestHost.writeWav(b, 30);
		// Paths requested from the web server; a copy-on-write list because the server thread adds
		// while the test thread reads.
		List<String> fetched = new CopyOnWriteArrayList<>();
		// Bound to the phone's address on port 0, so the system picks a free port, which url reads
		// back.
		HttpServer web = HttpServer.create(new InetSocketAddress(TestHost.PHONE_ADDRESS, 0), 0);
		web.createContext("/", x -> {
			fetched.add(x.getRequestURI().getPath());
			// Every requested path is answered with a.wav's bytes.
			byte[] body = Files.readAllBytes(a.toPath());
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		web.start();
		String url = "http://" + TestHost.PHONE_ADDRESS + ":" + web.getAddress().getPort() + "/a.wav";
		ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(item(new FileItemAudio(), "a", url, "audio/x-wav"),
				item(new FileItemAudio(), "b", b.getPath(), "audio/x-wav")));
		try {
			startRendererAndApp();
			// Row 0 is this phone: the items go to the local music player unchanged.
			Intent here = pick(picker(list(4, false, items)), 0, MusicPlayActivity.class);
			assertEquals(items, here.getParcelableArrayListExtra(App.Key_Intent_FileItemList));
			// Row 1 is the renderer: the control point gets its UDN.
			Intent control = pick(picker(list(4, false, items)), 1, DlnaControlPointActivity.class);
			assertEquals(UDN, control.getStringExtra(App.Key_Intent_DLNA_UDN));

			DlnaControlPointActivity cp = Robolectric.buildActivity(DlnaControlPointActivity.class, control).setup().get();
			// The control point starts with the first item, so the renderer has to fetch the URL
			// from the web server.
			untilPlaying(url);
			TestHost.idleUntil(() -> fetched.contains("/a.wav"), 10000);
			TextView position = cp.findViewById(R.id.page_cp_text_position);
			// A lexical comparison works because both strings have the same H:MM:SS shape, e.g.
			// "0:00:02" sorts after "0:00:01".
			TestHost.idleUntil(() -> position.getText().toString().compareTo("0:00:01") >= 0, 10000);
			TextView length = cp.findViewById(R.id.page_cp_text_length);
			// The length the renderer reports matches writeWav's 8 seconds.
			assertEquals("0:00:08", length.getText().toString());

			ImageButton toggle = cp.findViewById(R.id.page_cp_button_toggle_play);
			toggle.performClick();
			// Paused, the toggle shows the play icon; the renderer's own state confirms the pause.
			TestHost.idleUntil(() -> icon(toggle) == R.drawable.btn_drawable_media_play, 10000);
			assertEquals("PAUSED_PLAYBACK", ask("GetTransportInfo", "CurrentTransportState"));
			SeekBar volume = cp.findViewById(R.id.page_cp_seekbar_vol);
			// A setProgress from code is not a touch, so onStopTrackingTouch is called by hand to
			// make the control point send the volume.
			volume.setProgress(40);
			cp.onStopTrackingTouch(volume);
			TestHost.idleUntil(() -> "40".equals(ask("RenderingControl", "GetVolume", "<Channel>Master</Channel>",
					"CurrentVolume")), 10000);

			// resumed, it plays to the end; the control point then moves on to the local file by itself,
			// which the renderer seeks in through the phone's HTTP server
			toggle.performClick();
			// a lasts 8 s, so once resumed it ends within the wait and the control point moves on
			// to b, served by the phone.
			untilPlaying(served(b));
			// 30 seconds is b's length from writeWav.
			TestHost.idleUntil(() -> "0:00:30".equals(length.getText().toString()), 10000);
			SeekBar progress = cp.findViewById(R.id.page_cp_seekbar_progress);
			// Start, set, stop mirrors a drag; progress 20 must bring RelTime to at least 20
			// seconds, so this seek bar counts in seconds.
			cp.onStartTrackingTouch(progress);
			progress.setProgress(20);
			cp.onStopTrackingTouch(progress);
			// fromTimeString turns H:MM:SS into seconds, e.g. "0:00:21" into 21.
			TestHost.idleUntil(() -> ModelUtil.fromTimeString(ask("GetPositionInfo", "RelTime")) >= 20, 10000);
			ImageButton next = cp.findViewById(R.id.page_cp_button_next);
			// b is the last item, and next brings back a, so the list wraps round.
			next.performClick();
			untilPlaying(url);

			// the renderer goes away: Stop and the new URI fail without an answer, and next comes back
			TestHost.idleUntil(next::isEnabled, 10000);
			// With the renderer gone, the next tap disables the button at once, and it comes back
			// once the unanswered calls fail.
			TestHost.stopPeer(renderer);
			next.performClick();
			assertFalse(next.isEnabled());
			TestHost.idleUntil(next::isEnabled, 10000);
		} finally {
			// The app and its statics are stopped first, then the peer and the web server.
			TestHost.stopDlna();
			TestHost.stopPeer(renderer);
			web.stop(0);
		}
	}

	@Test
	public void showImageSendsEachShownImageToPickedRenderer() throws Exception {
		ArrayList<FileItemImage> images = new ArrayList<>();
		for (String name : new String[] { "p1.jpg", "p2.jpg" }) {
			File f = tmp.newFile(name);
			TestHost.writeJpeg(f);
			images.add(item(new FileItemImage(), name, f.getPath(), "image/jpeg"));
		}
		try {
			startRendererAndApp();
			// Picking the renderer for the image list opens ShowImage with the renderer's UDN, so
			// the viewer pushes each shown picture.
			Intent show = pick(picker(list(5, false, images)), 1, ShowImage.class);
			assertEquals(UDN, show.getStringExtra(App.Key_Intent_DLNA_UDN));
			ShowImage viewer = Robolectric.buildActivity(ShowImage.class, show).setup().get();
			// The first picture is pushed as soon as the viewer opens, the second once the pager
			// moves to it.
			untilPlaying(served(new File(images.get(0).path)));
			((ViewPager) viewer.findViewById(R.id.vp_show_image)).setCurrentItem(1);
			untilPlaying(served(new File(images.get(1).path)));

			// The viewer's DLNA button opens the picker for a result, so picking the renderer sets
			// RESULT_OK and the UDN on the picker instead of starting a screen.
			viewer.findViewById(R.id.page_image_show_button_dlna).performClick();
			Intent forResult = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			DlnaDmrPicker picker = picker(forResult);
			picker.<ListView>findViewById(R.id.page_dlna_dmr_list).performItemClick(null, 1, 1);
			assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
			assertEquals(UDN, shadowOf(picker).getResultIntent().getStringExtra(App.Key_Intent_DLNA_UDN));
		} finally {
			TestHost.stopDlna();
			TestHost.stopPeer(renderer);
		}
	}

	/** The DIDL-Lite a renderer gets: the class by the item's kind; title, type and URL as they are. */
	@Test
	public void metadataTellsClassTitleTypeAndUrl() throws Exception {
		// Titles hold &, <, quotes and an apostrophe, so they only come back equal if the metadata
		// escapes them.
		FileItem[] items = { item(new FileItemVideo(), "Tom & Jerry <1>", "/v.mp4", "video/mp4"),
				item(new FileItemAudio(), "Rock 'n' roll", "/a.mp3", "audio/mpeg"),
				item(new FileItemImage(), "\"Sun\"", "/i.png", "image/png") };
		String[] classes = { "object.item.videoItem", "object.item.audioItem", "object.item.imageItem" };
		for (int i = 0; i < items.length; i++) {
			// The URL's query holds an &, so the resource value must also survive escaping and
			// parsing.
			String url = "http://10.77.0.1:8080/file-item-" + i + "?a=1&b=2";
			// Round trip: the DIDL-Lite string from createMetadata is parsed back and its first
			// item checked.
			Item item = new DIDLParser().parse(FileItem.createMetadata(items[i], url)).getItems().get(0);
			assertEquals(classes[i], item.getClazz().getValue());
			assertEquals(items[i].title, item.getTitle());
			assertEquals(items[i].mimeType, item.getFirstResource().getProtocolInfo().getContentFormat());
			assertEquals(url, item.getFirstResource().getValue());
		}
	}
}
