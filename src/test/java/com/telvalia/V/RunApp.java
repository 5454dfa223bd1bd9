package com.telvalia.V;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvalia.V.activity.SplashyScreen;
import com.telvalia.V.dlna.DlnaServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The start command (README), not a test: starts the app with Robolectric as its host the way
 * Android does (App, then the launcher SplashyScreen, on to each screen it opens), with the DLNA
 * service up and a KX box stand-in beside it on 10.77.0.2, for run.seconds seconds (default 60),
 * printing what each screen shows. Run it inside the private network namespace that the build's
 * test JVM uses: mvn test -Dtest=RunApp -Drun.seconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("run.seconds", 60);
		Process box = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "kxbox.KXBox", "10.77.0.2", "Box").inheritIO().start();
		try {
			TestHost.setWifiAddress(TestHost.PHONE_ADDRESS);
			TestHost.registerDlnaService();
			// the storage permission as the user grants it on the first start
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Activity screen = Robolectric.buildActivity(SplashyScreen.class).setup().get();
			show(screen);
			long end = System.currentTimeMillis() + seconds * 1000;
			boolean dlnaUp = false;
			while (System.currentTimeMillis() < end) {
				DlnaServiceManager dlna = DlnaServiceManager.getInstance();
				if (!dlnaUp && dlna.getMediaRenderer() != null && dlna.getHttpAddressHeader() != null) {
					dlnaUp = true;
					System.out.println("== DLNA up: renderer \"" + dlna.getMediaRenderer().getDevice().getDetails().getFriendlyName()
							+ "\", media server at " + dlna.getHttpAddressHeader());
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					show(screen);
				}
			}
		} finally {
			box.destroy();
		}
	}

	private static void show(Activity screen) {
		System.out.println("== screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else if (v.getId() != View.NO_ID && !(v instanceof ViewGroup) && v.getResources() != null) {
			try {
				System.out.println(indent + v.getClass().getSimpleName() + " #" + v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException ignored) {
				// a view with a generated id
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}
}
