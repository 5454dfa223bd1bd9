/*
 * Acts as a remote UPnP controller through RawControlPoint. It finds the renderer by SSDP, reads
 * the AVTransport and RenderingControl control URLs from its description and subscribes to
 * AVTransport events. Then act sends SOAP actions, and the test checks the activities started,
 * App's playing state, the evented transport states and the music stream volume. The two media
 * URLs are registered with ShadowMediaPlayer with durations, so positions advance as idle moves
 * the main looper's clock.
 */
package com.telvalia.V.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.telvalia.V.App;
import com.telvalia.V.R;
import com.telvalia.V.TestHost;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.activity.MusicPlayActivity;
import com.telvalia.V.activity.PlayerActivity;
import com.telvalia.V.model.FileItem;
import com.telvalia.V.model.FileItemVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** A controller elsewhere in the network finds this phone's renderer and plays on it. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {
	private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
	/**
	 * Service type to control URL, filled after discovery; act looks the URL up here.
	 */
	private final Map<String, String> control = new HashMap<>();
	/**
	 * Holds the event subscription that awaitNotification reads; closed in finally.
	 */
	private final RawControlPoint cp = new RawControlPoint();

	@Test
	public void controllerPlaysPausesStopsSeeksAndSetsVolume() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String video = "http://" + RawControlPoint.ADDRESS + ":8080/clip.mp4";
		String audio = "http://" + RawControlPoint.ADDRESS + ":8080/song.mp3";
		// Durations of 60 and 180 seconds for the two sources the shadow player will open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(180000, 0));
		TestHost.startMainWithDlna();
		try {
			String location = RawControlPoint.search("urn:schemas-upnp-org:device:MediaRenderer:1", 15000);
			String description = RawControlPoint.get(location);
			assertTrue(RawControlPoint.element(description, "friendlyName").startsWith("KX Player("));
			// Index 0 is the control URL and index 1 the event subscription URL.
			String[] avt = RawControlPoint.serviceUrls(location, description, AVT);
			control.put(AVT, avt[0]);
			control.put(RC, RawControlPoint.serviceUrls(location, description, RC)[0]);
			assertNotNull(cp.subscribe(avt[1]));

			// a video with DIDL metadata, as this app's own control point sends it
			FileItemVideo item = new FileItemVideo();
			item.title = "Clip";
			item.mimeType = "video/mp4";
			// Metadata carries the title, so the started item must show "Clip" rather than a name
			// taken from the URL.
			act(AVT, "SetAVTransportURI", "CurrentURI", video, "CurrentURIMetaData", FileItem.createMetadata(item, video));
			act(AVT, "Play", "Speed", "1");
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
			FileItem playing = started.<FileItem>getParcelableArrayListExtra(App.Key_Intent_FileItemList).get(0);
			assertEquals("Clip " + video, playing.title + " " + playing.path);
			// Robolectric does not launch started activities itself, so the player is built from
			// the captured intent.
			PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
			// Advancing five seconds of looper time moves playback to 00:00:05.
			idle(Duration.ofSeconds(5));
			assertTrue(App.getInstance().isPlaying());
			assertEquals("00:00:05", act(AVT, "GetPositionInfo").get("RelTime"));
			// The registered 60000 ms duration reads as 00:01:00.
			assertEquals("00:01:00", act(AVT, "GetMediaInfo").get("MediaDuration"));
			act(AVT, "Seek", "Unit", "REL_TIME", "Target", "00:00:42");
			// A zero idle runs only work already due, here the seek posted to the main thread.
			idle(Duration.ZERO);
			assertEquals("00:00:42", act(AVT, "GetPositionInfo").get("RelTime"));
			act(AVT, "Pause");
			idle(Duration.ZERO);
			assertFalse(App.getInstance().isPlaying());
			// Waits up to ten seconds for an event whose body contains this state.
			assertNotNull(cp.awaitNotification("<TransportState val=\"PAUSED_PLAYBACK\"/>", 10000));
			assertEquals("PAUSED_PLAYBACK", act(AVT, "GetTransportInfo").get("CurrentTransportState"));
			act(AVT, "Stop");
			idle(Duration.ZERO);
			// Stop finishes the player screen.
			assertTrue(player.isFinishing());
			assertNotNull(cp.awaitNotification("<TransportState val=\"STOPPED\"/>", 10000));

			// an audio URL without metadata: its type decides; the screen obeys, and its own pause is evented
			act(AVT, "SetAVTransportURI", "CurrentURI", audio, "CurrentURIMetaData", "");
			act(AVT, "Play", "Speed", "1");
			started = shadowOf(app).getNextStartedActivity();
			assertEquals(MusicPlayActivity.class.getName(), started.getComponent().getClassName());
			MusicPlayActivity music = Robolectric.buildActivity(MusicPlayActivity.class, started).setup().get();
			idle(Duration.ofSeconds(1));
			assertTrue(App.getInstance().isPlaying());
			assertNotNull(cp.awaitNotification("<TransportState val=\"PLAYING\"/>", 10000));
			act(AVT, "Pause");
			idle(Duration.ZERO);
			assertFalse(App.getInstance().isPlaying());
			assertNotNull(cp.awaitNotification("<TransportState val=\"PAUSED_PLAYBACK\"/>", 10000));
			act(AVT, "Play", "Speed", "1");
			idle(Duration.ZERO);
			assertTrue(App.getInstance().isPlaying());
			assertNotNull(cp.awaitNotification("<TransportState val=\"PLAYING\"/>", 10000));
			// A pause from the screen's own button must also be evented to the controller.
			music.findViewById(R.id.music_play_pause).performClick();
			assertNotNull(cp.awaitNotification("<TransportState val=\"PAUSED_PLAYBACK\"/>", 10000));

			AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			// a volume taken to 0 reads as muted; unmuting brings it back
			act(RC, "SetVolume", "Channel", "Master", "DesiredVolume", "40");
			act(RC, "SetVolume", "Channel", "Master", "DesiredVolume", "0");
			act(RC, "SetMute", "Channel", "Master", "DesiredMute", "0");
			// A SetVolume to 0 is undone by the unmute, which brings back the 40 percent level.
			// Integer division applies: a maximum of 15 would give 6.
			assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			act(RC, "SetVolume", "Channel", "Master", "DesiredVolume", "60");
			int level = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100;
			assertEquals(level, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			act(RC, "SetMute", "Channel", "Master", "DesiredMute", "1");
			// Mute drops the stream to 0, and unmute restores the level set before.
			assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			act(RC, "SetMute", "Channel", "Master", "DesiredMute", "0");
			assertEquals(level, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			act(AVT, "Stop");
			idle(Duration.ZERO);
			assertTrue(music.isFinishing());

			// an image URL opens the image viewer, marked as the renderer's
			act(AVT, "SetAVTransportURI", "CurrentURI", "http://" + RawControlPoint.ADDRESS + ":8080/p.jpg", "CurrentURIMetaData", "");
			started = shadowOf(app).getNextStartedActivity();
			assertEquals(ShowImage.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra(App.Key_Intent_From_DMR, false));
		} finally {
			cp.close();
			TestHost.stopDlna();
		}
	}

	private static void idle(Duration d) {
		// Moves the looper clock by d and runs everything that becomes due.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Invokes the action on instance 0 and checks that it succeeded. */
	private Map<String, String> act(String type, String action, String... args) throws Exception {
		// Prepends InstanceID 0; the args are name and value pairs in order.
		String[] all = new String[args.length + 2];
		all[0] = "InstanceID";
		all[1] = "0";
		System.arraycopy(args, 0, all, 2, args.length);
		Map<String, String> r = RawControlPoint.action(control.get(type), type, action, all);
		// The whole response is in the message, so a failed action shows its fault.
		assertEquals(action + " " + r, "200", r.get("status"));
		return r;
	}
}
