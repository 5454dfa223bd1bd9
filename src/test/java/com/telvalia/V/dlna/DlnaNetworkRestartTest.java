/*
 * Starts MainActivity with DLNA through TestHost, then simulates connectivity changes on the
 * shadow ConnectivityManager, each followed by a CONNECTIVITY_ACTION broadcast. After each change
 * it checks DlnaServiceManager's renderer and HTTP address header, and what raw SSDP searches find
 * on the test network. The reaction to each broadcast is asynchronous, so idleUntil polls for up
 * to thirty seconds. The test ends with App exit, and stopDlna runs in finally whatever happens.
 */
package com.telvalia.V.dlna;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvalia.V.App;
import com.telvalia.V.TestHost;
import com.telvalia.V.dlna.dmr.MediaRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A network change restarts the renderer and the media server; losing it and exit stop them. */
@RunWith(RobolectricTestRunner.class)
public class DlnaNetworkRestartTest {
	/**
	 * Device type searched to find the renderer after the restart.
	 */
	private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

	@Test
	public void networkChangeRestartsAndExitStops() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestHost.startMainWithDlna();
		try {
			DlnaServiceManager dlna = DlnaServiceManager.getInstance();
			// Kept so a restart can be told apart from the same renderer staying in place: the new
			// one must be a different object.
			MediaRenderer first = dlna.getMediaRenderer();
			ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
			// A connected, available Wi-Fi network, type WIFI with subtype 0.
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

			// the phone joins a Wi-Fi network and gets another address: a controller sees the new name
			cm.setActiveNetworkInfo(wifi);
			TestHost.setWifiAddress("10.77.0.2");
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			TestHost.idleUntil(() -> dlna.getMediaRenderer() != null && dlna.getMediaRenderer() != first
					&& dlna.getHttpAddressHeader() != null, 30000);
			String location = RawControlPoint.search(RENDERER, 15000);
			// The renderer found at the new location must report a name with this suffix.
			assertTrue(RawControlPoint.element(RawControlPoint.get(location), "friendlyName").endsWith("@002)"));
			assertNotNull(RawControlPoint.search("urn:schemas-upnp-org:device:MediaServer:1", 15000));

			// the network is lost: both stop; it comes back: both start again
			cm.clearAllNetworks();
			// Clearing all networks and the active info stands for no connectivity at all.
			cm.setActiveNetworkInfo(null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			TestHost.idleUntil(() -> dlna.getMediaRenderer() == null && dlna.getHttpAddressHeader() == null, 30000);
			// The search returns null when no root device answers within the short timeout.
			assertNull(RawControlPoint.search("upnp:rootdevice", 2500));
			cm.setActiveNetworkInfo(wifi);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			TestHost.idleUntil(() -> dlna.getMediaRenderer() != null && dlna.getHttpAddressHeader() != null, 30000);

			// exit: both are unpublished and the UPnP service is unbound
			App.getInstance().exit();
			assertNull(dlna.getMediaRenderer());
			assertNull(dlna.getHttpAddressHeader());
			// The manager itself is the unbound connection, so it is the service connection to the
			// UPnP service.
			assertTrue(shadowOf(app).getUnboundServiceConnections().contains(dlna));
			assertNull(RawControlPoint.search("upnp:rootdevice", 3000));
		} finally {
			TestHost.stopDlna();
		}
	}
}
