package com.telvalia.V;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.telvalia.V.activity.AboutActivity;
import com.telvalia.V.activity.MainActivity;
import com.telvalia.V.activity.SplashyScreen;
import com.telvalia.kx.controller.ActivityKXWifiController;
import com.telvalia.kx.controller.ActivitySearchKXDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start, splash then the main screen; the drawer's items and the back key. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void hostStartsTheBoundService() {
		TestHost.registerDlnaService();
	}

	@After
	public void stop() throws Exception {
		TestHost.stopDlna();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles while drawing frames, as the screen would, so the drawer's slide runs to its end. */
	private static void frames(MainActivity main, long ms) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (long t = 0; t < ms; t += 16) {
			idle(16);
			main.getWindow().getDecorView().draw(canvas);
		}
	}

	@Test
	public void splashOpensMainAfterThreeSecondsWhoseBottomBarSwitchesPages() {
		SplashyScreen splash = Robolectric.buildActivity(SplashyScreen.class).setup().get();
		idle(2900);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		idle(200);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("V", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
		ViewPager pager = main.findViewById(R.id.viewpager_main_page);
		BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
		assertEquals(pager.getAdapter().getCount(), bar.getChildCount() > 0 ? 4 : 0);
		for (int tab : new int[] {2, 1, 3, 0}) {
			bar.selectTab(tab);
			idle(10);
			assertEquals(tab, pager.getCurrentItem());
		}
	}

	private static Intent pick(MainActivity main, int item) {
		NavigationView nav = main.findViewById(R.id.navigation_view);
		DrawerLayout drawer = main.findViewById(R.id.dl_slide_menu_left);
		drawer.openDrawer(GravityCompat.START);
		frames(main, 500);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		nav.getMenu().performIdentifierAction(item, 0);
		frames(main, 500);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		Intent mail = pick(main, R.id.navigation_item_feedback);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		Intent share = pick(main, R.id.navigation_item_share);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.telvalia.V"));

		Intent about = pick(main, R.id.navigation_item_about);
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString().contains("1.6"));

		assertEquals(ActivitySearchKXDevice.class.getName(),
				pick(main, R.id.navigation_item_kx_controller).getComponent().getClassName());
		assertEquals(ActivityKXWifiController.class.getName(),
				pick(main, R.id.navigation_item_kx_wifi_setting).getComponent().getClassName());
	}

	@Test
	public void backClosesDrawerThenStepsBackInPageThenNeedsTwoPressesWithinTwoSeconds() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DrawerLayout drawer = main.findViewById(R.id.dl_slide_menu_left);
		drawer.openDrawer(GravityCompat.START);
		frames(main, 500);
		main.onBackPressed();
		frames(main, 500);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(ShadowToast.showedToast(main.getString(R.string.exit_press_again)));

		// into the local media store's video category, then back to the categories
		ListView list = main.findViewById(R.id.page_lst_local_media_store);
		int categories = list.getAdapter().getCount();
		shadowOf(list).performItemClick(0);
		idle(500);
		main.onBackPressed();
		idle(100);
		assertEquals(categories, list.getAdapter().getCount());
		assertFalse(ShadowToast.showedToast(main.getString(R.string.exit_press_again)));

		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_press_again), ShadowToast.getTextOfLatestToast());
		idle(2100);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		idle(1000);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
