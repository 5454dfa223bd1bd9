package com.telvalia.kx.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvalia.V.R;
import com.telvalia.V.TestHost;
import com.telvalia.V.activity.MainActivity;
import com.telvalia.V.dlna.DlnaServiceImp;

import org.fourthline.cling.android.AndroidUpnpService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J13: the drawer's "KX controller" finds KX boxes (stand-ins on this network) and remote-controls one. */
@RunWith(RobolectricTestRunner.class)
public class KXRemoteTest {
	private static final String BOX = "10.77.0.2";

	private final List<Process> boxes = new ArrayList<>();
	private AndroidUpnpService upnp;
	static Activity DBG;

	@After
	public void tearDown() throws Exception {
		for (Process box : boxes) {
			box.destroy();
			box.waitFor();
		}
		Controller.getInstance().setRemoteDevice(null);
		TestHost.stopDlna();
	}

	@Test
	public void oneBoxOpensTheRemoteWhoseButtonsDriveIt() throws Exception {
		startBox(BOX, "one");
		MainActivity main = TestHost.startMainWithDlna();
		ActivitySearchKXDevice search = openFromDrawer(main);
		awaitBoxesFound(1);
		ActivityController<? extends Activity> controller = awaitStarted(search, ActivityRemoteController.class);
		Activity remote = controller.get();
		DBG = remote;
		assertEquals("Connected to the KX device", ShadowToast.getTextOfLatestToast());

		TextView name = remote.findViewById(R.id.tv_remote_controller_device_name);
		TextView time = remote.findViewById(R.id.tv_remote_controller_time);
		await(() -> "00:00/00:00".equals(time.getText().toString()));
		assertEquals("KX@one", name.getText().toString());

		// stopped: play starts the shuffle of the checked kinds (image 4, audio 2, video 1)
		click(remote, R.id.cb_remote_controller_shuffle_image);
		click(remote, R.id.cb_remote_controller_shuffle_video);
		click(remote, R.id.ibtn_remote_controller_play);
		awaitBox("playState=Playing", "shuffle=true", "mask=5");
		await(() -> icon(remote, R.id.ibtn_remote_controller_shuffle) == R.drawable.btn_selector_remote_controller_shuffle_enable
				&& icon(remote, R.id.ibtn_remote_controller_play) == R.drawable.btn_selector_remote_controller_pause
				&& time.getText().toString().endsWith("/05:00"));
		click(remote, R.id.cb_remote_controller_shuffle_audio);
		awaitBox("mask=7");
		click(remote, R.id.cb_remote_controller_shuffle_image);
		awaitBox("mask=3", "track=3");
		// polls begun before the restarts are over once the box has played 2 s since
		await(() -> Integer.parseInt(boxState(BOX, "position")) >= 2
				&& icon(remote, R.id.ibtn_remote_controller_play) == R.drawable.btn_selector_remote_controller_pause);

		click(remote, R.id.ibtn_remote_controller_play);
		awaitBox("playState=Pause");
		await(() -> icon(remote, R.id.ibtn_remote_controller_play) == R.drawable.btn_selector_remote_controller_play);
		SeekBar bar = remote.findViewById(R.id.sb_remote_controller_progress);
		assertEquals(300, bar.getMax());
		((SeekBar.OnSeekBarChangeListener) remote).onStartTrackingTouch(bar);
		bar.setProgress(120);
		((SeekBar.OnSeekBarChangeListener) remote).onStopTrackingTouch(bar);
		awaitBox("position=120");
		click(remote, R.id.ibtn_remote_controller_play);
		awaitBox("playState=Playing");
		click(remote, R.id.ibtn_remote_controller_next);
		awaitBox("track=4");

		click(remote, R.id.ibtn_remote_controller_vol_inc);
		awaitBox("volume=51");
		click(remote, R.id.ibtn_remote_controller_vol_dec);
		await(() -> Integer.parseInt(boxState(BOX, "volume")) < 51);
		click(remote, R.id.ibtn_remote_controller_vol_mute);
		awaitBox("mute=true");
		await(() -> icon(remote, R.id.ibtn_remote_controller_vol_mute) == R.drawable.btn_selector_remote_controller_mute_on);
		click(remote, R.id.ibtn_remote_controller_stop);
		awaitBox("playState=NoPlay");
		click(remote, R.id.ibtn_remote_controller_shuffle);
		awaitBox("shuffle=false");
		await(() -> icon(remote, R.id.ibtn_remote_controller_shuffle) == R.drawable.btn_selector_remote_controller_shuffle_disable);

		// the box goes away: the next visit to the remote goes back to the search, with a toast
		controller.pause().stop();
		boxes.get(0).destroy();
		boxes.get(0).waitFor();
		Activity gone = awaitStarted(openFromDrawer(main), ActivityRemoteController.class).get();
		await(() -> shadowOf(gone).peekNextStartedActivity() != null);
		started(gone, ActivitySearchKXDevice.class);
		assertEquals("The KX device is not online", ShadowToast.getTextOfLatestToast());
		assertTrue(gone.isFinishing());
	}

	/** Starts a KX box stand-in on its own address, as a process of its own, and waits until it is announced. */
	private void startBox(String address, String name) throws Exception {
		File log = File.createTempFile("kxbox", ".log");
		log.deleteOnExit();
		Process box = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "kxbox.KXBox", address, name)
				.redirectErrorStream(true).redirectOutput(log).start();
		boxes.add(box);
		long end = System.currentTimeMillis() + 30000;
		while (!new String(Files.readAllBytes(log.toPath())).contains("KXBOX READY")) {
			assertTrue("box not ready", box.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private static String boxState(String address, String key) {
		try (InputStream in = new URL("http://" + address + "/state").openStream()) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith(key + "=")) {
					return line.substring(key.length() + 1);
				}
			}
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void awaitBox(String... expected) {
		for (String pair : expected) {
			String[] kv = pair.split("=");
			await(() -> kv[1].equals(boxState(BOX, kv[0])));
		}
	}

	private ActivitySearchKXDevice openFromDrawer(MainActivity main) {
		NavigationView nav = main.findViewById(R.id.navigation_view);
		nav.getMenu().performIdentifierAction(R.id.navigation_item_kx_controller, 0);
		return Robolectric.buildActivity(ActivitySearchKXDevice.class, started(main, ActivitySearchKXDevice.class)).setup().get();
	}

	/** Waits (in real time) until the app's UPnP registry holds n boxes, then lets the search's 5 s pass. */
	private void awaitBoxesFound(int n) {
		Context app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, DlnaServiceImp.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				upnp = (AndroidUpnpService) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		await(() -> upnp != null && upnp.getRegistry().getRemoteDevices().stream()
				.filter(d -> d.getDetails().getFriendlyName().startsWith("KX@")).count() == n);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private static ActivityController<? extends Activity> awaitStarted(Activity from, Class<? extends Activity> cls) {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(cls, started(from, cls)).setup();
	}

	private static Intent started(Activity from, Class<? extends Activity> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static int icon(Activity activity, int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Runs what is due on the main looper, without moving its clock, until the condition holds. */
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) { try (InputStream in = new URL("http://" + BOX + "/state").openStream()) { System.out.println("STATE " + new String(in.readAllBytes())); } catch (Exception e) { e.printStackTrace(); } if (DBG != null) for (String f : new String[]{"playState","isShuffled","isMute"}) try { java.lang.reflect.Field fl = ActivityRemoteController.class.getDeclaredField(f); fl.setAccessible(true); System.out.println("FIELD " + f + "=" + fl.get(DBG)); } catch (Exception e) {} Thread.getAllStackTraces().forEach((t, st) -> { System.out.println("THREAD " + t); for (StackTraceElement e : st) System.out.println("   " + e); }); }
			assertTrue("condition not met in 20 s", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
