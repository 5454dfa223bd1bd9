/*
 * Tests MainActivity's online tab under Robolectric. openOnlineTab builds the activity, consumes
 * the permission request, clicks the fourth tab and keeps the online fragment's view in page.
 * openSite taps the first site and returns the WebView it added. No pages are loaded: pageStarted
 * and follow call the web view client's callbacks directly to stand for navigation and link taps,
 * and assertOpened reads the first FileItem of the activity that opened. Tests that need network
 * answers start a local HttpServer through serve, which records each request URI in asked.
 * stopServices tears down the server and the DLNA service after every test.
 */
package com.telvalia.V.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.V.App;
import com.telvalia.V.Image.ShowImage;
import com.telvalia.V.R;
import com.telvalia.V.TestHost;
import com.telvalia.V.activity.MainActivity;
import com.telvalia.V.activity.MusicPlayActivity;
import com.telvalia.V.activity.PlayerActivity;
import com.telvalia.V.content.fragments.FragmentOnlinePage;
import com.telvalia.V.dlna.DlnaServiceImp;
import com.telvalia.V.model.FileItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Collections;
import java.util.Map;

/** The online page, the bottom bar's fourth tab. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePageTest {
	/**
	 * The page the links are followed from; assertOpened expects it as each item's referer.
	 */
	private static final String PAGE = "http://m.youtube.com/clips";

	private MainActivity main;
	private View page;
	private DlnaServiceImp dlna;
	private HttpServer server;
	/**
	 * Written on the HttpServer's handler threads and read by the test thread, hence volatile.
	 */
	private volatile String asked;

	@After
	public void stopServices() {
		// Only tests that call serve have a server; stop(0) stops it without waiting.
		if (server != null) {
			server.stop(0);
		}
		if (dlna != null) {
			dlna.onDestroy();
		}
	}

	/** Tab, site grid, web view; media links open the players with the page as referer; back steps out. */
	@Test
	public void tabShowsSitesWhoseLinksOpenThePlayers() {
		openOnlineTab();
		GridView grid = page.findViewById(R.id.gv_web_sites_icons);
		assertTrue(grid.isShown());
		assertEquals("youtube", ((TextView) grid.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		WebView web = openSite();
		assertEquals("http://m.youtube.com", shadowOf(web).getLastLoadedUrl());
		assertFalse(grid.isShown());
		// Two history entries, so the first back press has a page to return to.
		pageStarted(web, "http://m.youtube.com/");
		pageStarted(web, PAGE);
		assertTrue(follow(web, "http://cdn.test/clip.mp4"));
		assertOpened(PlayerActivity.class, "http://cdn.test/clip.mp4", PAGE);
		assertTrue(follow(web, "http://cdn.test/song.mp3"));
		assertOpened(MusicPlayActivity.class, "http://cdn.test/song.mp3", PAGE);
		assertTrue(follow(web, "http://cdn.test/photo.jpg"));
		assertOpened(ShowImage.class, "http://cdn.test/photo.jpg", PAGE);
		// The first press goes back inside the web view and keeps the grid hidden; the second
		// press closes the web page and shows the grid.
		main.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue("the page gone back to runs again", shadowOf(web).wasOnResumeCalled());
		assertFalse(grid.isShown());
		main.onBackPressed();
		assertTrue(grid.isShown());
		assertFalse(page.findViewById(R.id.web_page_container_container).isShown());
		assertNull("no exit hint: the page took both presses", ShadowToast.getTextOfLatestToast());
	}

	/** The parser button plays the video a page links; on a page without one it shows the load-failed toast. */
	@Test
	public void parserPlaysTheVideoAPageLinksElseToasts() throws Exception {
		// Base URL of the local server, used both to start pages and to expect the resolved media
		// URL.
		String site = serve();
		openOnlineTab();
		WebView web = openSite();
		pageStarted(web, site + "/watch.html");
		page.findViewById(R.id.btn_video_online_parser).performClick();
		// The parse runs off the main thread, so this waits up to ten seconds for a start. peek
		// leaves it queued for assertOpened to take.
		TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		// The title comes from the served page's title tag. The relative link media/clip.mp4
		// resolves against watch.html's folder, and watch.html is the referer.
		assertEquals("Clip", assertOpened(PlayerActivity.class, site + "/media/clip.mp4", site + "/watch.html").title);
		// Any path other than watch.html is served the page without links.
		pageStarted(web, site + "/about.html");
		page.findViewById(R.id.btn_video_online_parser).performClick();
		TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(main.getString(R.string.toast_video_load_failed), ShadowToast.getTextOfLatestToast());
		// On failure only the toast appears and no activity starts.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** Links by their address: audio before image, any other media or rtsp is video; the rest loads in the page. */
	@Test
	public void linksAreClassifiedByTheirAddress() {
		openOnlineTab();
		WebView web = openSite();
		pageStarted(web, PAGE);
		// rtsp opens the video player whatever the address ends with.
		assertTrue(follow(web, "rtsp://cam.test/live"));
		assertOpened(PlayerActivity.class, "rtsp://cam.test/live", PAGE);
		// Upper-case extension with a query string still counts as audio.
		assertTrue(follow(web, "http://cdn.test/a/Song.MP3?sig=1"));
		assertOpened(MusicPlayActivity.class, "http://cdn.test/a/Song.MP3?sig=1", PAGE);
		assertTrue(follow(web, "http://cdn.test/photo.png?w=640"));
		assertOpened(ShowImage.class, "http://cdn.test/photo.png?w=640", PAGE);
		// A media extension in the query does not count; false means the web view loads the
		// address itself, and no activity starts.
		assertFalse(follow(web, "http://m.youtube.com/watch?f=clip.mp4"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** Phone video pages are parsed at their desktop address; a 56.com phone page through the last desktop page seen. */
	@Test
	public void parserAsksForTheDesktopPage() throws Exception {
		// The server here acts as an HTTP proxy for every outgoing request. Proxied requests carry
		// the absolute URL, so asked holds the full address the parser fetched.
		serve();
		// The default selector is saved and restored in finally, so later tests are not proxied.
		ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
		try {
			openOnlineTab();
			WebView web = openSite();
			// Each row pairs a phone page with the address the parser must fetch. The 56.com phone
			// pages have no desktop form of their own. They reuse the u12 part of the desktop
			// 56.com page started in the fourth row, with their own id swapped in, so the rows
			// must stay in this order.
			String[][] pages = {{"http://m.ku6.com/show/abc.html", "http://www.ku6.com/show/abc.html"},
					{"http://m.pptv.com/show/xyz.html", "http://v.pptv.com/show/xyz.html"},
					{"http://m.v.qq.com/cover/a/b.html", "http://v.qq.com/cover/a/b.html"},
					{"http://www.56.com/u12/v_OTk5.html", "http://www.56.com/u12/v_OTk5.html"},
					{"http://m.56.com/view/id-OTk5.html", "http://www.56.com/u12/v_OTk5.html"},
					{"http://m.56.com/view/id-MTIz.html", "http://www.56.com/u12/v_MTIz.html"}};
			for (String[] p : pages) {
				// Each served page has no video link, so every parse ends in a toast. Waiting for
				// one more toast than before ensures asked reflects this page's request.
				int toasts = ShadowToast.shownToastCount();
				pageStarted(web, p[0]);
				page.findViewById(R.id.btn_video_online_parser).performClick();
				TestHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
				// The phone URL is the failure message, naming the row that failed.
				assertEquals(p[0], p[1], asked);
			}
		} finally {
			ProxySelector.setDefault(system);
		}
	}

	/** The parser bar shows only on pages of the known video-page patterns. */
	@Test
	public void parserBarShowsOnVideoPagesOnly() {
		openOnlineTab();
		WebView web = openSite();
		View bar = page.findViewById(R.id.ll_video_online_parser);
		// Pairs of page address and whether the parser bar must be shown there.
		String[][] pages = {{"http://v.youku.com/v_show/id_X1.html", "true"}, {"http://m.youtube.com/", "false"},
				{"http://tv.sohu.com/20150101/n1234.shtml", "true"}, {"http://tv.sohu.com/drama/list/", "false"},
				{"http://v.163.com/", "false"}, {"http://v.163.com/movie/2015/1/M/V/ABCDEF.html", "true"},
				{"http://m.v.qq.com/cover/a/abc.html", "true"}, {"http://my.tv.sohu.com/us/1/2.shtml", "true"}};
		for (String[] p : pages) {
			pageStarted(web, p[0]);
			assertEquals(p[0], Boolean.parseBoolean(p[1]), bar.isShown());
		}
	}

	/** Serves on the test network a page linking media/clip.mp4 at /watch.html, a page without links elsewhere. */
	private String serve() throws IOException {
		// Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(TestHost.PHONE_ADDRESS, 0), 0);
		// One context at "/" answers every path.
		server.createContext("/", exchange -> {
			asked = exchange.getRequestURI().toString();
			byte[] body = (exchange.getRequestURI().getPath().equals("/watch.html")
					? "<html><head><title>Clip</title></head><body><a href=\"media/clip.mp4\">play</a></body></html>"
					: "<html><head><title>Nothing</title></head><body>text only</body></html>").getBytes("UTF-8");
			// The exact body length is sent as Content-Length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Built from the port actually bound.
		return "http://" + TestHost.PHONE_ADDRESS + ":" + server.getAddress().getPort();
	}

	/**
	 * The main screen as the user first sees it (storage permission not yet answered, so no DLNA start),
	 * then the fourth tab; its neighbour, the media servers page, binds the UPnP service.
	 */
	private void openOnlineTab() {
		// Kept in dlna so stopServices can destroy it.
		dlna = TestHost.registerDlnaService();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first start is the permission request; consuming it leaves only starts caused by the
		// page in the queue.
		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
		ViewGroup tabs = main.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
		// Child 3 of the item container is the fourth tab; idling lets its fragment attach before
		// the lookup.
		tabs.getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentOnlinePage) {
				page = f.getView();
			}
		}
	}

	/** Taps the grid's first site; returns the web view it opened. */
	private WebView openSite() {
		GridView grid = page.findViewById(R.id.gv_web_sites_icons);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The site's web view is added as the first child of the page's container.
		return (WebView) ((ViewGroup) page.findViewById(R.id.web_page_container)).getChildAt(0);
	}

	/** What the web view does as it starts loading a page. */
	private static void pageStarted(WebView web, String url) {
		// The history entry gives goBack something to return to. onPageStarted lets the client
		// record the page and show or hide the parser bar.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
	}

	/** What the web view asks its client when the user taps a link; true: the client took it. */
	private static boolean follow(WebView web, String url) {
		// Stands for a user tap in the main frame: a GET with a gesture, no headers and no
		// redirect.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	/**
	 * Consumes the next start; only the first item of its list is checked.
	 */
	private static FileItem assertOpened(Class<?> screen, String path, String referer) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		FileItem item = intent.<FileItem>getParcelableArrayListExtra(App.Key_Intent_FileItemList).get(0);
		assertEquals(path, item.path);
		assertEquals(referer, item.referer);
		return item;
	}
}
