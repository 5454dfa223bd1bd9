/*
 * Checks the local player screens with Robolectric's ShadowMediaPlayer instead of real decoding:
 * each test registers fake lengths or open failures per path, asks App to play a list, and starts
 * the requested screen from the intent as it arrives after parceling. The main looper is run by
 * fixed amounts of simulated time, so track ends, slideshow steps and seeks happen at known
 * moments. Every MediaPlayer created is recorded in creation order, which lets a test make one
 * fail and then inspect the data source of the next.
 */
package com.telvalia.V.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvalia.V.App;
import com.telvalia.V.TestHost;
import com.telvalia.V.R;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screens, started from the intents App builds for the local pages. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
	/**
	 * Shadows of the MediaPlayers created in this test, in creation order; index 0 is the first
	 * player a screen made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void recordPlayers() {
		// Registered before each test, so players created afterwards are recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due, which is what drives the
		// shadow players' playback and completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Media that android.media.MediaPlayer can open, lasting ms. */
	private static <T extends FileItem> T media(T item, String path, int ms) {
		// The title is the part after the last slash, e.g. "a.mkv" from "/sdcard/Movies/a.mkv".
		item.path = path;
		item.title = path.substring(path.lastIndexOf('/') + 1);
		// MediaInfo takes the duration in ms and a preparation delay, here 10 ms; a path without
		// registered info is not playable by the shadow.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 10));
		return item;
	}

	/** Starts the screen App asked for, with the intent as Android delivers it: through a Parcel. */
	private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// TestHost.delivered also asserts that App's next started activity is this screen.
		ActivityController<T> controller = Robolectric.buildActivity(screen, TestHost.delivered(screen)).setup();
		// 100 ms covers the 10 ms preparation delay, so the player is prepared and started before
		// the test looks.
		idle(100);
		return controller;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void broadcast(String action) {
		// Sent through App so the screens' receivers get it; idle(0) runs the delivery without
		// moving the clock.
		App.getInstance().sendBroadcast(new Intent(action));
		idle(0);
	}

	@Test
	public void videoPlaysListFallsBackMovesOnAndStops() {
		ArrayList<FileItem> videos = new ArrayList<>();
		videos.add(media(new FileItemVideo(), "/sdcard/Movies/a.mkv", 3000));
		videos.add(media(new FileItemVideo(), "/sdcard/Movies/b.mp4", 5000));
		App.getInstance().playLocalVideos(videos, 0);
		ActivityController<PlayerActivity> controller = open(PlayerActivity.class);
		PlayerActivity screen = controller.get();
		assertEquals("a.mkv", text(screen, R.id.player_title));
		// The default player gives up on the first item; the other player plays it.
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		// The fallback creates a second player for the same file.
		idle(100);
		assertEquals(2, players.size());
		assertEquals(DataSource.toDataSource("/sdcard/Movies/a.mkv"), players.get(1).getDataSource());
		assertTrue(App.getInstance().isPlaying());
		// 3000 ms is a.mkv's length, so it completes and b.mp4 starts in a third player.
		idle(3000);
		assertEquals("b.mp4", text(screen, R.id.player_title));
		assertEquals(DataSource.toDataSource("/sdcard/Movies/b.mp4"), players.get(2).getDataSource());
		assertTrue(App.getInstance().isPlaying());
		// The stop broadcast finishes the screen; the controller then runs the remaining lifecycle
		// calls.
		broadcast(App.Media_Action_StopVideo);
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void musicSeeksPausesAndClosesAfterLastOrOnStop() {
		ArrayList<FileItem> songs = new ArrayList<>();
		songs.add(media(new FileItemAudio(), "/sdcard/Music/one.mp3", 60000));
		songs.add(media(new FileItemAudio(), "/sdcard/Music/two.ogg", 60000));
		App.getInstance().playLocalAudios(songs, 0);
		ActivityController<MusicPlayActivity> controller = open(MusicPlayActivity.class);
		MusicPlayActivity screen = controller.get();
		assertEquals("one.mp3", text(screen, R.id.music_title));
		assertTrue(App.getInstance().isPlaying());
		SeekBar bar = screen.findViewById(R.id.music_seekbar);
		screen.onStartTrackingTouch(bar);
		// The music seek bar counts in milliseconds while getPosition reports seconds: 30000 gives
		// 30.
		bar.setProgress(30000);
		screen.onStopTrackingTouch(bar);
		idle(500);
		assertEquals(30, App.getInstance().getPosition());
		screen.findViewById(R.id.music_play_pause).performClick();
		assertFalse(App.getInstance().isPlaying());
		// Five paused seconds leave the position where it was.
		idle(5000);
		assertEquals(30, App.getInstance().getPosition());
		screen.findViewById(R.id.music_play_pause).performClick();
		assertTrue(App.getInstance().isPlaying());
		screen.findViewById(R.id.music_play_next).performClick();
		idle(100);
		assertEquals("two.ogg", text(screen, R.id.music_title));
		assertTrue(App.getInstance().isPlaying());
		// two quick taps on the last item: the first closes the screen, the second plays nothing
		screen.findViewById(R.id.music_play_next).performClick();
		screen.findViewById(R.id.music_play_next).performClick();
		idle(100);
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();

		// Index 1 is the last song, so the screen opens on two.ogg.
		App.getInstance().playLocalAudios(songs, 1);
		controller = open(MusicPlayActivity.class);
		assertEquals("two.ogg", text(controller.get(), R.id.music_title));
		broadcast(App.Media_Action_StopAudio);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void imageShowsPicturesSharesAndSlideshowAdvancesEveryTenSecondsAndWraps() throws IOException {
		ArrayList<FileItemImage> images = new ArrayList<>();
		for (String name : new String[] { "a.jpg", "b.png", "c.jpg" }) {
			FileItemImage image = new FileItemImage();
			// Real JPEG files are written because the viewer decodes them from disk, unlike the
			// players' fake media.
			image.path = tmp.getRoot() + "/" + name;
			TestHost.writeJpeg(new File(image.path));
			image.title = name;
			images.add(image);
		}
		App.getInstance().playLocalImages(images, 0);
		ActivityController<ShowImage> controller = open(ShowImage.class);
		ShowImage screen = controller.get();
		assertEquals("1/3", text(screen, R.id.page_image_show_counter));
		// The pager's first child is the shown picture; the wait lets the decode set its drawable.
		ImageView shown = (ImageView) ((ViewPager) screen.findViewById(R.id.vp_show_image)).getChildAt(0);
		TestHost.idleUntil(() -> shown.getDrawable() != null, 10000);
		screen.findViewById(R.id.ib_page_show_image_share).performClick();
		TestHost.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000);
		// Sharing goes through the system chooser rather than one target.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
		screen.findViewById(R.id.page_image_show_button_play).performClick();
		// At 9.9 s the slideshow has not moved; each further 10 s advances one picture, and the
		// third step wraps from 3/3 to 1/3.
		idle(9900);
		assertEquals("1/3", text(screen, R.id.page_image_show_counter));
		for (String counter : new String[] { "2/3", "3/3", "1/3" }) {
			idle(10000);
			assertEquals(counter, text(screen, R.id.page_image_show_counter));
		}
		// A tap on the picture ends the slideshow.
		((ViewPager) screen.findViewById(R.id.vp_show_image)).getChildAt(0).performClick();
		// Twenty seconds after the tap the counter is still 1/3.
		idle(20000);
		assertEquals("1/3", text(screen, R.id.page_image_show_counter));
		broadcast(App.Media_Action_StopPhoto);
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
	}

	/** An item neither player can open is skipped, in both player screens; with none left they close. */
	@Test
	public void itemNoPlayerOpensIsSkipped() {
		// The shadow throws these on setDataSource for the two bad paths, so neither player can
		// open them.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.avi"), new IOException("damaged"));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IOException("damaged"));
		ArrayList<FileItem> videos = new ArrayList<>();
		videos.add(media(new FileItemVideo(), "/sdcard/bad.avi", 1000));
		videos.add(media(new FileItemVideo(), "/sdcard/good.mp4", 1000));
		App.getInstance().playLocalVideos(videos, 0);
		ActivityController<PlayerActivity> video = open(PlayerActivity.class);
		// The bad first video is skipped and the screen opens on good.mp4.
		assertEquals("good.mp4", text(video.get(), R.id.player_title));
		assertTrue(App.getInstance().isPlaying());
		video.pause().stop().destroy();

		ArrayList<FileItem> songs = new ArrayList<>();
		songs.add(media(new FileItemAudio(), "/sdcard/bad.mp3", 1000));
		App.getInstance().playLocalAudios(songs, 0);
		ActivityController<MusicPlayActivity> music = open(MusicPlayActivity.class);
		// With only a bad song there is nothing to play, so the screen closes at once.
		assertTrue(music.get().isFinishing());
		music.pause().stop().destroy();
	}
}
