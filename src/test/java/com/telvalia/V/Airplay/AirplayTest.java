package com.telvalia.V.Airplay;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telvalia.V.App;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.TestHost;
import com.telvalia.V.activity.MusicPlayActivity;
import com.telvalia.V.activity.PlayerActivity;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemAudio;
import com.telvalia.V.model.FileItemImage;
import com.telvalia.V.model.FileItemVideo;

import org.junit.After;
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
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Airplay receiver that the app's start brings up, driven as a sender drives it. */
@RunWith(RobolectricTestRunner.class)
public class AirplayTest {
	private static final String MOVIE = "http://10.77.0.2:7001/movie.mp4";
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		TestHost.startMainWithDlna();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(60000, 10));
	}

	@After
	public void stop() throws Exception {
		TestHost.stopDlna();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Sends one request to the receiver, as a sender on the network does, and returns the answer's body. */
	private static String send(String request, byte[] body) throws Exception {
		try (Socket s = new Socket(TestHost.PHONE_ADDRESS, Integer.getInteger("airplay.port", 7000))) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write((request + "\r\nCSeq: 1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(ISO_8859_1));
			out.write(body);
			s.shutdownOutput();
			String answer = new String(s.getInputStream().readAllBytes(), ISO_8859_1);
			assertTrue(answer, answer.matches("(HTTP/1.1|RTSP/1.0) 200 OK\r\n(?s).*"));
			idle(100);
			return answer.substring(answer.indexOf("\r\n\r\n") + 4);
		}
	}

	private static String send(String request) throws Exception {
		return send(request, new byte[0]);
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, TestHost.delivered(screen)).setup();
		idle(100);
		return controller;
	}

	private DataSource lastSource() {
		return players.get(players.size() - 1).getDataSource();
	}

	private static boolean airplayAudioPlaying() throws Exception {
		java.lang.reflect.Field f = App.class.getDeclaredField("m_bAirplayAudioPlaying");
		f.setAccessible(true);
		return f.getBoolean(App.getInstance());
	}

	@Test
	public void senderPlaysVideoAndPhotoAndAudioOnThePhone() throws Exception {
		send("POST /play HTTP/1.1", ("Content-Location: " + MOVIE + "\nStart-Position: 0\n").getBytes(ISO_8859_1));
		ActivityController<PlayerActivity> video = open(PlayerActivity.class);
		assertEquals(DataSource.toDataSource(MOVIE), lastSource());
		assertTrue(App.getInstance().isPlaying());

		send("POST /rate?value=0.000000 HTTP/1.1");
		assertFalse(App.getInstance().isPlaying());
		send("POST /scrub?position=20.5 HTTP/1.1");
		idle(5000);
		assertEquals("duration: 60.000000\nposition: 20.000000\n", send("GET /scrub HTTP/1.1"));
		send("POST /rate?value=1.000000 HTTP/1.1");
		assertTrue(App.getInstance().isPlaying());
		idle(3000);
		assertEquals("duration: 60.000000\nposition: 23.000000\n", send("GET /scrub HTTP/1.1"));

		send("POST /stop HTTP/1.1");
		assertTrue(video.get().isFinishing());
		video.pause().stop().destroy();

		File jpeg = tmp.newFile("photo.jpg");
		TestHost.writeJpeg(jpeg);
		byte[] image = Files.readAllBytes(jpeg.toPath());
		send("PUT /photo HTTP/1.1", image);
		ActivityController<ShowImage> photo = open(ShowImage.class);
		assertFalse(photo.get().isFinishing());
		ArrayList<FileItemImage> shown = photo.get().getIntent().getParcelableArrayListExtra(App.Key_Intent_FileItemList);
		assertArrayEquals(image, Files.readAllBytes(new File(shown.get(0).path).toPath()));
		send("POST /stop HTTP/1.1");
		assertTrue(photo.get().isFinishing());
		photo.pause().stop().destroy();

		send("RECORD rtsp://10.77.0.1/3413821438 RTSP/1.0");
		assertTrue(airplayAudioPlaying());
		ArrayList<FileItem> songs = new ArrayList<>();
		FileItemAudio song = new FileItemAudio();
		song.path = "/sdcard/Music/one.mp3";
		songs.add(song);
		App.getInstance().playLocalAudios(songs, 0);
		assertFalse(airplayAudioPlaying());
	}

	/**
	 * The sender takes over from a controller playing on this phone's renderer: its audio ends the
	 * renderer's music; its video replaces the renderer's, which the controller's stop then leaves.
	 */
	@Test
	public void airplayTakesOverFromTheRenderer() throws Exception {
		FileItemAudio song = new FileItemAudio();
		song.path = "http://10.77.0.2:7001/song.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
		App.getInstance().playDlnaAudio(song);
		ActivityController<MusicPlayActivity> music = open(MusicPlayActivity.class);
		assertTrue(App.getInstance().isPlaying());
		send("RECORD rtsp://10.77.0.1/3413821438 RTSP/1.0");
		assertTrue(music.get().isFinishing());
		music.pause().stop().destroy();

		FileItemVideo clip = new FileItemVideo();
		clip.path = "http://10.77.0.2:7001/clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), new ShadowMediaPlayer.MediaInfo(60000, 10));
		App.getInstance().playDlnaVideo(clip);
		ActivityController<PlayerActivity> video = open(PlayerActivity.class);
		send("POST /play HTTP/1.1", ("Content-Location: " + MOVIE + "\n").getBytes(ISO_8859_1));
		assertFalse(airplayAudioPlaying());
		video.newIntent(TestHost.delivered(PlayerActivity.class));
		idle(100);
		assertEquals(DataSource.toDataSource(MOVIE), lastSource());
		// what the renderer's Stop action calls
		App.getInstance().stop();
		idle(100);
		assertFalse(video.get().isFinishing());
		assertTrue(App.getInstance().isPlaying());
		video.pause().stop().destroy();
	}
}
