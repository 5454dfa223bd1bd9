package com.telvalia.V.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import com.telvalia.V.model.FileItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J5: the network media servers page (MainActivity's third tab) against Debian's minidlna. */
@RunWith(RobolectricTestRunner.class)
public class DmsPageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.file_item_name);
			titles.add(name.getText().toString());
		}
		return titles;
	}

	/** Taps the row with this name and runs the page until its rows are the expected ones. */
	private static void open(ListView list, String row, String... expect) {
		int at = rows(list).indexOf(row);
		list.performItemClick(null, at, at);
		TestHost.idleUntil(() -> rows(list).equals(Arrays.asList(expect)), 20000);
		System.err.println("T " + System.currentTimeMillis() + " " + row);
	}

	private static void started(Class<?> screen, int index, String... titles) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(index, intent.getIntExtra(App.Key_Intent_FileItemList_Index, -1));
		List<String> listed = new ArrayList<>();
		for (Object item : intent.getParcelableArrayListExtra(App.Key_Intent_FileItemList)) {
			listed.add(((FileItem) item).title);
		}
		assertEquals(Arrays.asList(titles), listed);
	}

	@Test
	public void pageBrowsesServerPlaysAndPicks() throws Exception {
		File album = tmp.newFolder("media", "Album");
		TestHost.writeWav(new File(album, "one.wav"), 2);
		TestHost.writeWav(new File(album, "two.wav"), 2);
		TestHost.writeJpeg(new File(album, "pic.jpg"));
		File conf = new File(tmp.getRoot(), "minidlna.conf");
		Files.write(conf.toPath(), ("media_dir=" + album.getParent() + "\ndb_dir=" + tmp.getRoot() + "\nlog_dir="
				+ tmp.getRoot() + "\nfriendly_name=Test Server\nnetwork_interface=v1\nport=8200\ninotify=no\n").getBytes());
		Process server = TestHost.startPeer(new File(tmp.getRoot(), "out"), "minidlnad", "-d", "-f", conf.getPath(), "-P",
				tmp.getRoot() + "/pid");
		try {
			System.err.println("T " + System.currentTimeMillis() + " start");
			MainActivity main = TestHost.startMainWithDlna();
			System.err.println("T " + System.currentTimeMillis() + " main");
			((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = main.findViewById(R.id.page_lst_net_media_store);
			List<String> servers = Arrays.asList("Test Server");
			TestHost.idleUntil(() -> rows(list).equals(servers), 30000);
			System.err.println("T " + System.currentTimeMillis() + " servers");
			open(list, "Test Server", "..", "Browse Folders", "Music", "Pictures", "Video");
			open(list, "Browse Folders", "..", "Album");
			open(list, "Album", "..", "one", "pic", "two");

			list.performItemClick(null, 3, 3);
			started(MusicPlayActivity.class, 1, "one", "two");
			list.performItemClick(null, 2, 2);
			started(ShowImage.class, 0, "pic");
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
			started(DlnaDmrPicker.class, 0, "one", "two");

			open(list, "..", "..", "Album");
			main.onBackPressed();
			assertEquals(Arrays.asList("..", "Browse Folders", "Music", "Pictures", "Video"), rows(list));
			main.onBackPressed();
			assertEquals(servers, rows(list));
		} finally {
			System.err.println("T " + System.currentTimeMillis() + " fin");
			TestHost.stopDlna();
			System.err.println("T " + System.currentTimeMillis() + " stopped");
			TestHost.stopPeer(server);
		}
	}
}
