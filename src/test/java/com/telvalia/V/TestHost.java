package com.telvalia.V;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.telvalia.V.activity.MainActivity;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.dlna.DlnaServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What Android does around the app and Robolectric leaves out: it hands the bound DlnaServiceImp to
 * bindService, and its Wi-Fi is this test network's first address (the private namespace's v0).
 */
public final class TestHost {
	public static final String PHONE_ADDRESS = "10.77.0.1";

	private static DlnaServiceImp service;

	private TestHost() {
	}

	/** Sets the address that WifiManager reports, as ints in the host's byte order. */
	public static void setWifiAddress(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Creates the UPnP service as Android would on bindService, and hands its binder to the binding. */
	public static DlnaServiceImp registerDlnaService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, DlnaServiceImp.class);
		service = Robolectric.buildService(DlnaServiceImp.class, intent).create().get();
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DlnaServiceImp.class), binder);
		return service;
	}

	/**
	 * Starts MainActivity with the storage permission granted, as after the user allowed it, and
	 * runs the main looper until its start message has published the renderer and the media server.
	 */
	public static MainActivity startMainWithDlna() throws Exception {
		setWifiAddress(PHONE_ADDRESS);
		registerDlnaService();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> DlnaServiceManager.getInstance().getMediaRenderer() != null
				&& DlnaServiceManager.getInstance().getHttpAddressHeader() != null, 30000);
		return main;
	}

	/**
	 * Ends what startMainWithDlna began, as the process end would: the app's exit path, the UPnP
	 * service and the HTTP server. Statics outlive a test under Robolectric, so each test that
	 * starts the DLNA stack calls this after it.
	 */
	public static void stopDlna() throws Exception {
		App.getInstance().exit();
		com.telvalia.V.dlna.dms.HttpServerTemp.getInstance().stop();
		if (service != null) {
			service.onDestroy();
			service = null;
		}
		java.lang.reflect.Field f = DlnaServiceManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** A list page's rows as its adapter draws them. */
	public static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.file_item_name);
			titles.add(name.getText().toString());
		}
		return titles;
	}

	/** The next screen App asked for, with the intent as Android delivers it: through a Parcel. */
	public static Intent delivered(Class<? extends Activity> screen) {
		Intent sent = shadowOf(App.getInstance()).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), sent.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		delivered.setExtrasClassLoader(App.class.getClassLoader());
		return delivered;
	}

	/** Runs the main looper (and lets background threads run) until the condition holds. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			SystemClock.sleep(0);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts a peer program (a Debian media server or renderer) in the test's network namespace. */
	public static Process startPeer(File output, String... command) throws java.io.IOException {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	/** Ends a peer and the processes it started. */
	public static void stopPeer(Process peer) {
		peer.descendants().forEach(ProcessHandle::destroyForcibly);
		peer.destroyForcibly();
	}

	/** Writes a WAV file of silence: 8 kHz, mono, 8 bit, lasting the given seconds. */
	public static void writeWav(File file, int seconds) throws java.io.IOException {
		int n = 8000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		Files.write(file.toPath(), b.array());
	}

	/** Writes a small black JPEG. */
	public static void writeJpeg(File file) throws java.io.IOException {
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}
}
