/*
 * Exercises the browser for network media servers on MainActivity's third tab, first against a
 * real minidlnad peer and then with DIDL content handed straight to the page. Rows are read as the
 * adapter draws them, taps go through the list's own listeners, and each started screen is checked
 * for its class, start index and item titles. Both tests start the DLNA stack and stop it in
 * finally, since its statics outlive the test.
 */
package com.telvalia.V.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.telvalia.V.App;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.R;
import com.telvalia.V.TestHost;
import com.telvalia.V.activity.DlnaDmrPicker;
import com.telvalia.V.activity.MainActivity;
import com.telvalia.V.activity.MusicPlayActivity;
import com.telvalia.V.activity.PlayerActivity;
import com.telvalia.V.content.fragments.FragmentDmsPage;
import com.telvalia.V.model.FileItem;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The network media servers page (MainActivity's third tab) against Debian's minidlna. */
@RunWith(RobolectricTestRunner.class)
public class DmsPageTest {
	/**
	 * Holds the media tree and minidlna's config, database, log, pid file and output.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Taps the row with this name and runs the page until its rows are the expected ones. */
	private static void open(ListView list, String row, String... expect) {
		// The row is found by its visible name; position and id are both its index.
		int at = TestHost.rows(list).indexOf(row);
		list.performItemClick(null, at, at);
		// The rows change only when the browse answer arrives, so this polls until the whole list,
		// ".." included, equals expect.
		TestHost.idleUntil(() -> TestHost.rows(list).equals(Arrays.asList(expect)), 20000);
	}

	/**
	 * Checks the intent the page last started: its screen, the start index (-1 when the extra is
	 * missing) and the titles of the list it hands over.
	 */
	private static Intent started(Class<?> screen, int index, String... titles) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(index, intent.getIntExtra(App.Key_Intent_FileItemList_Index, -1));
		List<String> listed = new ArrayList<>();
		for (Object item : intent.getParcelableArrayListExtra(App.Key_Intent_FileItemList)) {
			listed.add(((FileItem) item).title);
		}
		assertEquals(Arrays.asList(titles), listed);
		return intent;
	}

	@Test
	public void pageBrowsesServerPlaysAndPicks() throws Exception {
		// media/Album with two 2 s WAVs and a JPEG; media_dir points one level up, at media.
		File album = tmp.newFolder("media", "Album");
		TestHost.writeWav(new File(album, "one.wav"), 2);
		TestHost.writeWav(new File(album, "two.wav"), 2);
		TestHost.writeJpeg(new File(album, "pic.jpg"));
		File conf = new File(tmp.getRoot(), "minidlna.conf");
		// inotify=no has the server index the folder once at start; network_interface and port put
		// it on v1.
		Files.write(conf.toPath(), ("media_dir=" + album.getParent() + "\ndb_dir=" + tmp.getRoot() + "\nlog_dir="
				+ tmp.getRoot() + "\nfriendly_name=Test Server\nnetwork_interface=v1\nport=8200\ninotify=no\n").getBytes());
		// -d keeps minidlnad in the foreground, so the Process that stopPeer ends is the server
		// itself.
		Process server = TestHost.startPeer(new File(tmp.getRoot(), "out"), "minidlnad", "-d", "-f", conf.getPath(), "-P",
				tmp.getRoot() + "/pid");
		try {
			MainActivity main = TestHost.startMainWithDlna();
			((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = main.findViewById(R.id.page_lst_net_media_store);
			List<String> servers = Arrays.asList("Test Server");
			// The server has to be discovered before the page lists it.
			TestHost.idleUntil(() -> TestHost.rows(list).equals(servers), 30000);
			// Album's rows are titles without extensions, in name order.
			open(list, "Test Server", "..", "Browse Folders", "Music", "Pictures", "Video");
			open(list, "Browse Folders", "..", "Album");
			open(list, "Album", "..", "one", "pic", "two");

			// Row 3 is two; the player gets only the audio items, one and two, starting at index
			// 1.
			list.performItemClick(null, 3, 3);
			started(MusicPlayActivity.class, 1, "one", "two");
			// Row 2, pic, gives the viewer a list of the images alone.
			list.performItemClick(null, 2, 2);
			started(ShowImage.class, 0, "pic");
			// A long press on one opens the picker with the audio list at index 0, list type 4 and
			// this phone offered.
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
			Intent picker = started(DlnaDmrPicker.class, 0, "one", "two");
			assertEquals(4, picker.getIntExtra(App.Key_Intent_FileItemList_Type, 0));
			assertTrue(picker.getBooleanExtra(App.Key_Intent_Dlna_Picker_With_local, false));
			// the picker lists renderers only: this phone, not the media server
			DlnaDmrPicker dmr = Robolectric.buildActivity(DlnaDmrPicker.class, picker).setup().get();
			// The picker lists renderers only: this phone, not the minidlna server.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList("This phone"), TestHost.rows(dmr.findViewById(R.id.page_dlna_dmr_list)));

			// ".." from Album goes up to Browse Folders; each back press then climbs one more
			// level, ending at the server list.
			open(list, "..", "..", "Album");
			main.onBackPressed();
			assertEquals(Arrays.asList("..", "Browse Folders", "Music", "Pictures", "Video"), TestHost.rows(list));
			main.onBackPressed();
			assertEquals(servers, TestHost.rows(list));
			// a long press on a server row finds no content listener left behind
			AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
			// The listener may be cleared at server level; if one is still set, a long press on
			// the server row must not throw.
			if (longClick != null) {
				longClick.onItemLongClick(list, null, 0, 0);
			}
		} finally {
			TestHost.stopDlna();
			TestHost.stopPeer(server);
		}
	}

	/**
	 * An item of the bare object.item class with one octet-stream resource, so only its URL can
	 * tell its kind; duration may be null.
	 */
	private static Item plain(String title, String url, String duration) {
		Item item = new Item(title, "0", title, null, new DIDLObject.Class("object.item"));
		item.addResource(new Res(new ProtocolInfo("http-get:*:application/octet-stream:*"), 1L, duration, null, url));
		return item;
	}

	/** Items of the plain class are typed by their own address, items of a media class by the class. */
	@Test
	public void plainItemsAreTypedByTheirOwnAddress() throws Exception {
		MainActivity main = TestHost.startMainWithDlna();
		try {
			((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
			shadowOf(Looper.getMainLooper()).idle();
			// Covers a container, plain items with and without a duration whose URLs end in video,
			// audio, image and other extensions, one item with no resource, and a typed VideoItem.
			DIDLContent didl = new DIDLContent();
			didl.addContainer(new Container("7", "0", "Shows", null, new DIDLObject.Class("object.container"), 0));
			didl.addItem(plain("clip", "http://s/clip.mp4?t=1", "0:16:41.282"));
			didl.addItem(plain("trailer", "http://s/trailer.mp4", null));
			didl.addItem(plain("song", "http://s/song.mp3", "00:03:05"));
			didl.addItem(plain("photo", "http://s/photo.jpg", null));
			didl.addItem(plain("notes", "http://s/notes.txt", null));
			didl.addItem(new Item("empty", "0", "empty", null, new DIDLObject.Class("object.item")));
			didl.addItem(new VideoItem("movie", "0", "movie", null,
					new Res(new ProtocolInfo("http-get:*:video/mp4:*"), 1L, "1:02:03", null, "http://s/movie")));
			for (Fragment page : main.getSupportFragmentManager().getFragments()) {
				// The DIDL reaches the page's handler directly as message 4, with no server
				// involved.
				if (page instanceof FragmentDmsPage) {
					((FragmentDmsPage) page).handleMessage(Message.obtain(null, 4, didl));
				}
			}
			ListView list = main.findViewById(R.id.page_lst_net_media_store);
			assertEquals(Arrays.asList("..", "Shows", "clip", "trailer", "song", "photo", "notes", "empty", "movie"),
					TestHost.rows(list));
			List<String> times = new ArrayList<>();
			// Rows 2 to 8 are the seven items; a hidden time is recorded as "-".
			for (int i = 2; i < 9; i++) {
				TextView time = list.getAdapter().getView(i, null, list).findViewById(R.id.file_item_time);
				times.add(time.getVisibility() == View.VISIBLE ? time.getText().toString() : "-");
			}
			// "0:16:41.282" shows as 16:41 and "00:03:05" as 03:05, while "1:02:03" keeps its
			// hour; trailer, typed as video with no duration, shows 00:00, and the other items
			// without one show none.
			assertEquals(Arrays.asList("16:41", "00:00", "03:05", "-", "-", "-", "1:02:03"), times);

			// Tapping clip plays the video items only, the typed movie included; its "?t=1" query
			// does not stop clip.mp4 from counting as video.
			list.performItemClick(null, 2, 2);
			started(PlayerActivity.class, 0, "clip", "trailer", "movie");
			list.performItemClick(null, 4, 4);
			started(MusicPlayActivity.class, 0, "song");
			// A long press on photo opens the picker with list type 5 and the photo alone.
			list.getOnItemLongClickListener().onItemLongClick(list, null, 5, 5);
			assertEquals(5, started(DlnaDmrPicker.class, 0, "photo").getIntExtra(App.Key_Intent_FileItemList_Type, 0));
		} finally {
			TestHost.stopDlna();
		}
	}
}
