package com.telvalia.kx.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The drawer's "KX controller" finds KX boxes (stand-ins on this network, or Wi-Fi hotspots in
 * the scan) and remote-controls one; the drawer's "KX Wi-Fi setting" joins a scanned access
 * point; then the rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KXControllerTest.ShadowJoiningWifiManager.class)
public class KXControllerTest {
	/**
	 * This is the same address RawControlPoint uses for the controller side; BOX2 is added to v1
	 * only in the test that needs two boxes.
	 */
	private static final String BOX = "10.77.0.2";
	private static final String BOX2 = "10.77.0.3";

	/**
	 * tearDown kills every box started here, so a failing test leaves no process running.
	 */
	private final List<Process> boxes = new ArrayList<>();
	/**
	 * startMain sets this flag so that tearDown stops DLNA only when it was started; secondAddress
	 * gates removing BOX2 in the same way.
	 */
	private boolean dlna;
	private boolean secondAddress;
	/**
	 * awaitBoxesFound binds this on its first call, and later calls in the same test reuse it.
	 */
	private AndroidUpnpService upnp;

	@After
	public void tearDown() throws Exception {
		// The Controller singleton outlives the test, so its remote device is unsubscribed and
		// cleared before the next test begins.
		KXDevice device = Controller.getInstance().getRemoteDevice();
		if (device != null) {
			device.unSubscribe();
		}
		Controller.getInstance().setRemoteDevice(null);
		for (Process box : boxes) {
			box.destroy();
			// Waiting for the process to exit makes sure the box is gone before the next test
			// starts one on the same address.
			box.waitFor();
		}
		if (secondAddress) {
			ip("del");
		}
		System.clearProperty("kx.hotspot.address");
		if (dlna) {
			TestHost.stopDlna();
		}
	}

	@Test
	public void oneBoxOpensTheRemoteWhoseButtonsDriveIt() throws Exception {
		startBox(BOX, "one");
		MainActivity main = startMain();
		ActivitySearchKXDevice search = openFromDrawer(main, R.id.navigation_item_kx_controller, ActivitySearchKXDevice.class);
		awaitBoxesFound(1);
		// With only one box found, the remote opens without any choice being made in the list.
		ActivityController<? extends Activity> controller = awaitStarted(search, ActivityRemoteController.class);
		Activity remote = controller.get();
		assertEquals("Connected to the KX device", ShadowToast.getTextOfLatestToast());
		TextView time = remote.findViewById(R.id.tv_remote_controller_time);
		// The time text reads 00:00/00:00 until a poll fills it in.
		await(() -> "00:00/00:00".equals(time.getText().toString()));
		assertEquals("KX@one", text(remote, R.id.tv_remote_controller_device_name));

		// stopped: play starts the shuffle of the checked kinds (image 4, audio 2, video 1; all at first)
		click(remote, R.id.ibtn_remote_controller_play);
		awaitBox("playState=Playing", "shuffle=true", "mask=7");
		assertEquals(R.drawable.btn_selector_remote_controller_shuffle_enable, icon(remote, R.id.ibtn_remote_controller_shuffle));
		assertEquals(R.drawable.btn_selector_remote_controller_pause, icon(remote, R.id.ibtn_remote_controller_play));
		// The track shown lasts five minutes, which matches the seek bar's maximum of 300 seconds
		// checked below.
		assertTrue(time.getText().toString().endsWith("/05:00"));
		click(remote, R.id.cb_remote_controller_shuffle_audio);
		// Unchecking audio removes 2 from the mask, 7 − 2 = 5; unchecking image next leaves 5 − 4
		// = 1, video only.
		awaitBox("mask=5");
		click(remote, R.id.cb_remote_controller_shuffle_image);
		awaitBox("mask=1", "track=3");

		click(remote, R.id.ibtn_remote_controller_play);
		awaitBox("playState=Pause");
		assertEquals(R.drawable.btn_selector_remote_controller_play, icon(remote, R.id.ibtn_remote_controller_play));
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
		// Each volume step moves one unit away from 50.
		awaitBox("volume=51");
		click(remote, R.id.ibtn_remote_controller_vol_dec);
		awaitBox("volume=50");
		click(remote, R.id.ibtn_remote_controller_vol_mute);
		awaitBox("mute=true");
		assertEquals(R.drawable.btn_selector_remote_controller_mute_on, icon(remote, R.id.ibtn_remote_controller_vol_mute));
		KXDevice device = Controller.getInstance().getRemoteDevice();
		// Setting mute straight on the device while it is already muted still reports success and
		// leaves the box muted.
		assertTrue(device.setMute(true));
		assertEquals("true", boxState("mute"));
		click(remote, R.id.ibtn_remote_controller_stop);
		awaitBox("playState=NoPlay");
		click(remote, R.id.ibtn_remote_controller_shuffle);
		awaitBox("shuffle=false");
		assertEquals(R.drawable.btn_selector_remote_controller_shuffle_disable, icon(remote, R.id.ibtn_remote_controller_shuffle));

		// the box goes away: the next visit to the remote goes back to the search, with a toast
		controller.pause().stop();
		// a listener set again replaces the polling, so unSubscribe leaves the box quiet
		KXDevice.OnStateChangedListener none = (KXDevice.OnStateChangedListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[]{KXDevice.OnStateChangedListener.class}, (p, m, a) -> null);
		device.setOnStateChangedListener(none);
		device.setOnStateChangedListener(none);
		device.unSubscribe();
		// The first sleep lets any poll still in flight finish before the request count is read;
		// the count must then stay the same over a further 2.5 s.
		Thread.sleep(3000);
		String quiet = boxState("requests");
		Thread.sleep(2500);
		assertEquals(quiet, boxState("requests"));
		// Killing the box means the next visit to the remote finds it offline.
		boxes.get(0).destroy();
		boxes.get(0).waitFor();
		Activity gone = awaitStarted(openFromDrawer(main, R.id.navigation_item_kx_controller, ActivitySearchKXDevice.class),
				ActivityRemoteController.class).get();
		await(() -> nextStarted(gone) != null);
		started(gone, ActivitySearchKXDevice.class);
		assertEquals("The KX device is not online", ShadowToast.getTextOfLatestToast());
		// The remote finishes itself once it has sent the user back to the search.
		assertTrue(gone.isFinishing());
	}

	@Test
	public void noBoxLeavesTheListEmptyAndTwoBoxesAreListedToChooseFrom() throws Exception {
		MainActivity main = startMain();
		ActivitySearchKXDevice search = openFromDrawer(main, R.id.navigation_item_kx_controller, ActivitySearchKXDevice.class);
		// With no box running, the search ends with an empty list.
		awaitBoxesFound(0);
		ListView list = search.findViewById(R.id.lv_search_kx_device_list);
		assertEquals(0, list.getAdapter().getCount());

		// The second box needs its own address on v1, and tearDown removes it because
		// secondAddress is now true.
		secondAddress = ip("add");
		startBox(BOX, "one");
		startBox(BOX2, "two");
		click(search, R.id.btn_search_kx_device_refresh);
		awaitBoxesFound(2);
		ListAdapter items = list.getAdapter();
		assertEquals(2, items.getCount());
		// Discovery order isn't fixed, so the row showing KX@two is found by its text.
		int two = ((TextView) items.getView(0, null, list).findViewById(R.id.tv_search_kx_device_item))
				.getText().toString().equals("KX@two") ? 0 : 1;
		list.performItemClick(null, two, two);
		ActivityController<? extends Activity> remote = awaitStarted(search, ActivityRemoteController.class);
		// The name on the remote shows that it connected to box two and not to box one.
		await(() -> "KX@two".equals(text(remote.get(), R.id.tv_remote_controller_device_name)));
		remote.pause();

		// box two goes away: a refresh finds one, and the list that still shows keeps to it
		boxes.get(1).destroy();
		boxes.get(1).waitFor();
		click(search, R.id.btn_search_kx_device_refresh);
		awaitBoxesFound(1);
		list.layout(0, 0, 480, 800);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void kxHotspotIsJoinedWithTheKeyItsSerialGives() throws Exception {
		startBox(BOX, "hotspot");
		System.setProperty("kx.hotspot.address", BOX);
		// The scan shows one hotspot with serial 123: 123 × 47253949 = 5812235727, which wraps in
		// an int to 1517268431, and its last 8 characters give the key 17268431.
		WifiManager wifi = scan("KX@123");
		onWifi();
		// MainActivity is built directly instead of through startMain, so DLNA is not started and
		// dlna stays false.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivitySearchKXDevice search = openFromDrawer(main, R.id.navigation_item_kx_controller, ActivitySearchKXDevice.class);
		// Moving the looper clock forward 5 s lets the search's timer run out without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		awaitJoined(wifi, "KX@123", "17268431");
		ActivityController<? extends Activity> remote = awaitStarted(search, ActivityRemoteController.class);
		await(() -> "KX@123".equals(text(remote.get(), R.id.tv_remote_controller_device_name)));
		remote.pause();
	}

	@Test
	public void wifiSettingJoinsTheChosenAccessPoint() {
		WifiManager wifi = scan("Home", "Office");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity setting = openFromDrawer(main, R.id.navigation_item_kx_wifi_setting, ActivityKXWifiController.class);
		click(setting, R.id.btn_kxwifi_controller_select_ap);
		// Cancelling closes the list without joining anything.
		assertEquals(2, latestDialog().getListView().getAdapter().getCount());
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

		click(setting, R.id.btn_kxwifi_controller_select_ap);
		// A new scan result is set while the list is open, and the neutral button reloads it, now
		// three rows long.
		scan("Home", "Office", "Garden");
		press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(3, latestDialog().getListView().getAdapter().getCount());
		shadowOf(latestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking row 1 opens a key dialog titled with that SSID; cancelling it leaves no network
		// configured.
		assertEquals("Office", shadowOf(latestDialog()).getTitle().toString());
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(wifi.getConfiguredNetworks().isEmpty());

		click(setting, R.id.btn_kxwifi_controller_select_ap);
		shadowOf(latestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) shadowOf(latestDialog()).getView()).setText("secret123");
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, wifi.getConfiguredNetworks().size());
		WifiConfiguration office = wifi.getConfiguredNetworks().get(0);
		// The SSID and the key are stored inside double quotes, as WifiConfiguration expects for
		// plain strings.
		assertEquals("\"Office\"", office.SSID);
		assertEquals("\"secret123\"", office.preSharedKey);
		assertTrue(shadowOf(wifi).isNetworkEnabled(office.networkId));
	}

	/** The key is the serial times 47253949 (an int, so it may overflow), its last 8 characters or 0-padded to 8. */
	@Test
	public void hotspotKeysComeFromTheSerial() throws Exception {
		// The rule worked through: 91 × 47253949 = 4300109359 wraps to 5142063, padded to
		// 05142063; serial 1 gives 47253949 as it is; 50 × 47253949 = 2362697450 wraps to
		// −1932269846, whose last 8 characters are 32269846.
		String[][] hotspots = {{"KX@91", "05142063"}, {"KX@1", "47253949"}, {"KX@50", "32269846"}};
		WifiManager wifi = scan(hotspots[0][0], hotspots[1][0], hotspots[2][0]);
		onWifi();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivitySearchKXDevice search = openFromDrawer(main, R.id.navigation_item_kx_controller, ActivitySearchKXDevice.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ListView list = search.findViewById(R.id.lv_search_kx_device_list);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < hotspots.length; i++) {
			list.performItemClick(null, i, i);
			awaitJoined(wifi, hotspots[i][0], hotspots[i][1]);
			await(() -> nextStarted(search) != null);
			// started takes the remote's start intent off the queue, so the next row's await waits
			// for a new one.
			started(search, ActivityRemoteController.class);
		}
	}

	/** A reply's value is what follows "Response::" inside <Context>; without it a query keeps its last value. */
	@Test
	public void kxDeviceReadsTheContextOfItsReplies() throws Exception {
		// Replies are keyed by the command name that follows command= in the query; the handler
		// reads the map on each request, so replies can change between calls.
		Map<String, String> replies = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/IpodCGI.cgi", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			byte[] body = replies.get(query.substring(query.indexOf("command=") + 8)).getBytes(StandardCharsets.UTF_8);
			// An empty body is sent with length −1, which HttpServer treats as no response body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			KXDevice device = new KXDevice("KX@canned");
			// The device is pointed by host:port at this local server instead of a box.
			device.setIpAddr("127.0.0.1:" + server.getAddress().getPort());
			replies.put("CgiSetupGetPlayState", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>Response:: Pause </Context>");
			replies.put("CgiSetupGetCurrentTime", "<Context>Response::1:01:05</Context>");
			replies.put("CgiSetupGetMuteVolume", "<Context>MuteOn</Context>");
			replies.put("CgiSetupGetVolume", "<Context>Response::30</Context>");
			// The spaces around Pause are trimmed and the XML prologue is ignored; 1:01:05 becomes
			// 3600 + 60 + 5 = 3665 seconds.
			assertEquals(KXDevice.STATE_PAUSED, device.getPlayState());
			assertEquals(3665, device.getPosition());
			// The reply MuteOn, which has no Response:: prefix, still reads as muted.
			assertTrue(device.isMute());
			assertEquals(30, device.getCurrentVolume());

			replies.put("CgiSetupGetPlayState", "<Context>Response::Buffering</Context>");
			replies.put("CgiSetupGetVolume", "busy");
			replies.put("CgiSetupGetMuteVolume", "");
			replies.put("CgiSetupGetSystemDeviceName", "busy");
			// An unknown play state reads as −1, while busy or empty replies leave the volume and
			// mute at their last values.
			assertEquals(-1, device.getPlayState());
			assertEquals(30, device.getCurrentVolume());
			assertTrue(device.isMute());
			// Here isOnline holds for a busy reply and fails for an empty one.
			assertTrue(device.isOnline());
			replies.put("CgiSetupGetSystemDeviceName", "");
			assertFalse(device.isOnline());
		} finally {
			// Stopping with no delay frees the port even after a failed assertion.
			server.stop(0);
		}
	}

	// ------------------------------------
	// the network: KX box stand-ins and the Wi-Fi
	// --------------------------------------

	/** Starts a KX box stand-in on its own address, as a process of its own, and waits until it is announced. */
	private void startBox(String address, String name) throws Exception {
		// The box's output goes to a temporary file, which is polled for its ready line.
		File log = File.createTempFile("kxbox", ".log");
		log.deleteOnExit();
		// Running each box as a separate process lets a test kill it to make that box go offline.
		Process box = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "kxbox.KXBox", address, name)
				.redirectErrorStream(true).redirectOutput(log).start();
		boxes.add(box);
		long end = System.currentTimeMillis() + 30000;
		while (!new String(Files.readAllBytes(log.toPath())).contains("KXBOX READY")) {
			// A box that dies or stays silent for more than 30 s fails the test instead of hanging
			// it.
			assertTrue("box not ready", box.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Adds or removes the second box's address on v1 (the test JVM is root in its own namespace). */
	private static boolean ip(String addOrDel) throws Exception {
		// A nonzero exit status fails the test; the true returned is stored in secondAddress so
		// that tearDown deletes the address again.
		assertEquals(0, new ProcessBuilder("ip", "addr", addOrDel, BOX2 + "/24", "dev", "v1").inheritIO().start().waitFor());
		return true;
	}

	private static String boxState(String key) {
		// The /state page is made of key=value lines; the first line for the key wins, and a key
		// that is missing gives null.
		try (InputStream in = new URL("http://" + BOX + "/state").openStream()) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith(key + "=")) {
					return line.substring(key.length() + 1);
				}
			}
			return null;
		} catch (Exception e) {
			// A failed read becomes an assertion error, which inside await ends the test instead
			// of being retried.
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until the box is in this state, then until the remote's next whole poll of it (6
	 * commands; the 13th command from now begins the poll after) has reached the screen.
	 */
	private static void awaitBox(String... expected) {
		// The pairs are awaited one after another, each until the box reports that value.
		for (String pair : expected) {
			String[] kv = pair.split("=");
			await(() -> kv[1].equals(boxState(kv[0])));
		}
		// The count is read only once the state matches, so 13 more requests cover a whole poll
		// that began after the change.
		int requests = Integer.parseInt(boxState("requests"));
		await(() -> Integer.parseInt(boxState("requests")) >= requests + 13);
		// The final idle runs the screen updates that poll posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (in real time) until the app's UPnP registry holds n boxes, then lets the search's 5 s pass. */
	private void awaitBoxesFound(int n) {
		// The first call binds the app's DLNA service, and await keeps idling until the connection
		// sets upnp.
		if (upnp == null) {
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
		}
		// Only devices whose friendly name starts with KX@ count, so other UPnP devices on the
		// network don't change n.
		await(() -> upnp != null && upnp.getRegistry().getRemoteDevices().stream()
				.filter(d -> d.getDetails().getFriendlyName().startsWith("KX@")).count() == n);
		// Moving the clock forward 5 s lets the search's timer fire at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** Makes these access points (WPA2) the Wi-Fi scan's result. */
	private static WifiManager scan(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			// Every access point gets the same WPA2-PSK capability string.
			result.capabilities = "[WPA2-PSK-CCMP][ESS]";
			results.add(result);
		}
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The shadow's scan results replace any set earlier, which lets
		// wifiSettingJoinsTheChosenAccessPoint grow the list partway through the test.
		shadowOf(wifi).setScanResults(results);
		return wifi;
	}

	/** The phone is on a Wi-Fi network, as Android's sticky network state tells a receiver when it registers. */
	private static void onWifi() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
	}

	/** Waits until the app has configured and enabled the network with this key. */
	private static void awaitJoined(WifiManager wifi, String ssid, String key) {
		// The connection info changes only in ShadowJoiningWifiManager.enableNetwork, so a
		// matching SSID means the app enabled this network.
		await(() -> wifi.getConnectionInfo().getSSID().equals("\"" + ssid + "\""));
		// The configuration is looked up by the connected network id to check the key the app
		// stored.
		WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(wifi.getConnectionInfo().getNetworkId());
		assertEquals("\"" + key + "\"", config.preSharedKey);
		assertTrue(shadowOf(wifi).isNetworkEnabled(config.networkId));
	}

	/**
	 * Android joins a network once an app enables it. Here that is at once: the app's wait for it
	 * sleeps with SystemClock.sleep, which Robolectric returns from at once (it moves the clock).
	 */
	@Implements(WifiManager.class)
	public static class ShadowJoiningWifiManager extends ShadowWifiManager {
		@Implementation
		@Override
		protected boolean enableNetwork(int netId, boolean attemptConnect) {
			// The connection info is built from the configuration being enabled, with its quotes
			// trimmed, before the superclass records the network as enabled.
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(WifiConfigUtils.trimQuotes(getWifiConfiguration(netId).SSID));
			shadowOf(info).setNetworkId(netId);
			setConnectionInfo(info);
			return super.enableNetwork(netId, attemptConnect);
		}
	}

	// ------------------------------------
	// the screens
	// --------------------------------------

	private MainActivity startMain() throws Exception {
		// The flag is set before startup, so tearDown stops DLNA even if startup fails partway.
		dlna = true;
		return TestHost.startMainWithDlna();
	}

	private static <T extends Activity> T openFromDrawer(MainActivity main, int item, Class<T> cls) {
		NavigationView nav = main.findViewById(R.id.navigation_view);
		nav.getMenu().performIdentifierAction(item, 0);
		// The drawer's start intent is checked to be for cls and is then used to build that
		// activity, since Robolectric doesn't launch started activities by itself.
		return Robolectric.buildActivity(cls, started(main, cls)).setup().get();
	}

	private static ActivityController<? extends Activity> awaitStarted(Activity from, Class<? extends Activity> cls) {
		await(() -> nextStarted(from) != null);
		// It returns the controller rather than the activity, so callers can pause or stop it.
		return Robolectric.buildActivity(cls, started(from, cls)).setup();
	}

	private static Intent started(Activity from, Class<? extends Activity> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		// The intent is peeked first, past any intents without a component, to check its class,
		// and only then taken off the queue.
		assertEquals(cls.getName(), nextStarted(from).getComponent().getClassName());
		return shadowOf(from).getNextStartedActivity();
	}

	/** The next activity started, past MainActivity's storage permission request. */
	private static Intent nextStarted(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		// Intents without a component are taken off the queue, not just passed over, so later
		// calls don't meet them again.
		while (intent != null && intent.getComponent() == null) {
			shadowOf(from).getNextStartedActivity();
			intent = shadowOf(from).peekNextStartedActivity();
		}
		return intent;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs the handlers the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int icon(Activity activity, int id) {
		// The resource id the button's drawable was created from tells which icon it shows.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what is due on the main looper, without moving its clock, until the condition holds. */
	private static void await(BooleanSupplier condition) {
		// The 20 s budget is real time, and the 50 ms sleep between checks gives the box and UPnP
		// threads time to work.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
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
