/*
 * Drives MainActivity's two local pages through their ListViews under Robolectric. One test fills
 * a fake media store and walks its three categories. The other builds a real folder tree in a
 * temporary directory and browses it as external storage. Row taps go through tap, which clicks a
 * row and then drains the main looper so the new rows, path label or started activity can be
 * checked. started takes the next started activity off the queue and checks its target, start
 * index and the ordered paths of its FileItem list.
 */
package com.telvalia.V.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.telvalia.V.App;
import com.telvalia.V.FakeMediaStore;
import com.telvalia.V.R;
import com.telvalia.V.TestHost;
import com.telvalia.V.activity.DlnaDmrPicker;
import com.telvalia.V.activity.MainActivity;
import com.telvalia.V.activity.MusicPlayActivity;
import com.telvalia.V.activity.PlayerActivity;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.model.FileItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local pages of MainActivity's bottom tabs 0 and 1, on media the test makes. */
@RunWith(RobolectricTestRunner.class)
public class LocalPagesTest {
	/**
	 * Gives each test a fresh directory that is deleted after the test; the folder test uses it as
	 * the SD card root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Clicks with a null view and an id equal to the position, so the page sees only the position.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, position);
		// Runs the work the click posted, so rows and the path label are updated before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call consumes one queued start, so consecutive calls check successive starts in order.
	 */
	private static Intent started(Class<?> screen, int index, String... paths) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The default of -1 makes a missing index extra fail against any real index.
		assertEquals(index, intent.getIntExtra(App.Key_Intent_FileItemList_Index, -1));
		List<String> listed = new ArrayList<>();
		// The extra holds parcelables, so each entry is cast to read its path; the order must
		// match exactly.
		for (Object item : intent.getParcelableArrayListExtra(App.Key_Intent_FileItemList)) {
			listed.add(((FileItem) item).path);
		}
		assertEquals(Arrays.asList(paths), listed);
		return intent;
	}

	/** MainActivity as the user sees it before answering the storage permission: no DLNA yet. */
	private static MainActivity main() {
		// Idling after setup lets the pages fill their lists before any assertion reads them.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void mediaStorePageListsPlaysAndPicks() throws Exception {
		// The fake store is installed and filled before the activity is built, so the page's
		// queries see these four rows.
		FakeMediaStore.install();
		FakeMediaStore.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1, "/sdcard/DCIM/b.mp4", "Beach", "video/mp4");
		FakeMediaStore.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, "/sdcard/DCIM/a.mkv", "Alps", "video/x-matroska");
		FakeMediaStore.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3, "/sdcard/Music/s.mp3", "Song", "audio/mpeg");
		FakeMediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 4, "/sdcard/DCIM/p.jpg", "Photo", "image/jpeg");
		MainActivity main = main();
		ListView list = main.findViewById(R.id.page_lst_local_media_store);
		List<String> classes = Arrays.asList("Videos", "Music", "Pictures");
		assertEquals(classes, TestHost.rows(list));

		// Per category: the rows after opening it, led by the ".." up entry, then the screen a tap
		// starts and the paths it receives. Beach is listed before Alps, so the expected order is
		// insertion order (ids 1 then 2), not title order.
		Object[][] expect = {
				{ Arrays.asList("..", "Beach", "Alps"), PlayerActivity.class, new String[] { "/sdcard/DCIM/b.mp4", "/sdcard/DCIM/a.mkv" } },
				{ Arrays.asList("..", "Song"), MusicPlayActivity.class, new String[] { "/sdcard/Music/s.mp3" } },
				{ Arrays.asList("..", "Photo"), ShowImage.class, new String[] { "/sdcard/DCIM/p.jpg" } } };
		// Per category: its list; a tap on the last entry plays the entries of that type from there,
		// a long press opens the renderer picker with them; back (key, then the up entry) returns.
		for (int c = 0; c < 3; c++) {
			// Clicks without idling, so the next two steps can show that the rows do not change
			// until the main thread runs.
			list.performItemClick(null, c, c);
			// The query's rows reach the list on the main thread only, along with the adapter's notice.
			Thread.sleep(300);
			assertEquals(classes, TestHost.rows(list));
			// Waits up to ten seconds for the latest dialog to close; the category rows are in the
			// list only after that.
			TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
			assertEquals(expect[c][0], TestHost.rows(list));
			String[] paths = (String[]) expect[c][2];
			// Row 0 is "..", so the last row's position equals the number of paths and its index
			// in the list is one less; for videos, position 2 passes index 1.
			int last = paths.length;
			tap(list, last);
			started((Class<?>) expect[c][1], last - 1, paths);
			// The long-press listener is called directly; the picker start is checked at once,
			// with no idling.
			list.getOnItemLongClickListener().onItemLongClick(list, null, last, last);
			Intent picker = started(DlnaDmrPicker.class, last - 1, paths);
			// The type extra counts from 3: videos 3, music 4, pictures 5.
			assertEquals(3 + c, picker.getIntExtra(App.Key_Intent_FileItemList_Type, 0));
			assertTrue(picker.getBooleanExtra(App.Key_Intent_Dlna_Picker_With_local, false));
			// Videos leave by the back key, the other two by tapping the up row; both must bring
			// back the three categories.
			if (c == 0) {
				main.onBackPressed();
			} else {
				tap(list, 0);
			}
			assertEquals(classes, TestHost.rows(list));
		}
	}

	@Test
	public void folderPageBrowsesFiltersAndClimbs() throws Exception {
		// The tree mixes root files, subfolders, a hidden folder, a hidden file, a text file and
		// upper-case extensions; mkdirs creates each file's parent folder first.
		File sd = tmp.newFolder("sd");
		for (String name : new String[] { "b.MP3", "a.mp4", "Zoo/x.avi", ".hidden/c.mp4", ".d.mp4", "notes.txt",
				"movie.MKV", "c.jpg", "albums/y.png" }) {
			File f = new File(sd, name);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		// Points external storage at the tree and marks it mounted, so the "SD card" root opens
		// it.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Tab 1 brings tab 2 (the media servers page) up beside it, which binds the DLNA service.
		DlnaServiceImp service = TestHost.registerDlnaService();
		try {
			MainActivity main = main();
			((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(1);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = main.findViewById(R.id.page_lst_local_folder);
			TextView path = main.findViewById(R.id.page_local_folder_path);
			List<String> roots = Arrays.asList("SD card", "Phone storage");
			assertEquals(roots, TestHost.rows(list));

			tap(list, 0);
			assertEquals(sd.getPath(), path.getText().toString());
			// The up entry, then folders, then videos, audio and images. Extensions match in any
			// case. Hidden entries and the text file are left out.
			List<String> sdRows = Arrays.asList("..", "albums", "Zoo", "a.mp4", "movie.MKV", "b.MP3", "c.jpg");
			assertEquals(sdRows, TestHost.rows(list));
			// A folder gone since the listing leaves the page as it was.
			new File(sd, "albums/y.png").delete();
			new File(sd, "albums").delete();
			// Row 1 is albums, now deleted; tapping it must change neither the path nor the rows.
			tap(list, 1);
			assertEquals(sd.getPath(), path.getText().toString());
			assertEquals(sdRows, TestHost.rows(list));
			// Row 3 is a.mp4. The play list holds only the folder's videos, starting at index 0,
			// with no audio or image.
			tap(list, 3);
			started(PlayerActivity.class, 0, sd + "/a.mp4", sd + "/movie.MKV");
			// Row 2 is Zoo, which opens with its own up entry.
			tap(list, 2);
			assertEquals(sd + "/Zoo", path.getText().toString());
			assertEquals(Arrays.asList("..", "x.avi"), TestHost.rows(list));
			tap(list, 0);
			assertEquals(sd.getPath(), path.getText().toString());
			// Back from the SD card root returns to the two roots.
			main.onBackPressed();
			assertEquals(roots, TestHost.rows(list));

			// Phone storage opens at "/", which still gets an up entry.
			tap(list, 1);
			assertEquals("/", path.getText().toString());
			assertEquals("..", TestHost.rows(list).get(0));
			main.onBackPressed();
			assertEquals(roots, TestHost.rows(list));

			// With the card unmounted, the tap shows a toast, leaves the roots listed and does not
			// finish the activity.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			tap(list, 0);
			assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
			assertEquals(roots, TestHost.rows(list));
			assertFalse(main.isFinishing());
		} finally {
			service.onDestroy();
		}
	}
}
