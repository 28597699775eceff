/*
 * Tests the Website624082 screen by calling the WebView clients that Robolectric's WebView shadow
 * captured, instead of loading real pages. Each test launches the activity with a launcher intent
 * and then feeds those clients URLs, page events, downloads or permission prompts. It reads the
 * results from the application shadow's queue of started activities and from the latest toast.
 * Where intent resolution matters, checkActivities(true) makes starts fail for intents nothing
 * handles, which reaches the screen's fallback paths.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website624082Test {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup runs the activity through create, start and resume, and visible attaches its window,
	 * so the menu and the WebView exist.
	 */
	private static ActivityController<Website624082> launch(Intent intent) {
		return Robolectric.buildActivity(Website624082.class, intent).setup().visible();
	}

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.mivorio.dev710560.app838249", Website624082.class.getName());
	}

	/**
	 * Asserts that the client claims the URL, then returns the next activity the screen started,
	 * or null if it started none.
	 */
	private Intent open(Website624082 screen, String url) {
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		assertTrue(url, client.shouldOverrideUrlLoading(screen.webView, url));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void opensTheBundledPageRestoresItAndShowsProgressOnRefresh() {
		ActivityController<Website624082> controller = launch(launcherIntent());
		Website624082 screen = controller.get();
		assertEquals("Website", screen.getTitle().toString());
		// The launcher intent names no page, so the bundled index.html from the screen's asset
		// folder is loaded.
		assertEquals("file:///android_asset/Website624082/index.html", shadowOf(screen.webView).getLastLoadedUrl());

		// Pushes an anchor entry into the history; after recreate, the restored state loads that
		// entry instead of the default page.
		shadowOf(screen.webView).pushEntryToHistory("file:///android_asset/Website624082/index.html#links");
		screen = controller.recreate().get();
		assertEquals("file:///android_asset/Website624082/index.html#links", shadowOf(screen.webView).getLastLoadedUrl());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(screen.webView).getReloadInvocations());
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		// Calling the page events by hand shows that the refresh item's action view is expanded
		// only while a load is in progress.
		client.onPageStarted(screen.webView, "file:///android_asset/Website624082/index.html", null);
		assertTrue(screen.refreshItem.isActionViewExpanded());
		client.onPageFinished(screen.webView, "file:///android_asset/Website624082/index.html");
		assertFalse(screen.refreshItem.isActionViewExpanded());
	}

	@Test
	public void appLinksOpenTheNamedScreenAndItsPage() {
		Website624082 screen = launch(launcherIntent()).get();
		// In a link of this form, the host names the screen class and the path names the asset
		// page; launching the started intent loads that page.
		Intent page = open(screen, "mivorio://Website624082/about.html");
		assertEquals(Website624082.class.getName(), page.getComponent().getClassName());
		Website624082 second = launch(page).get();
		assertEquals("file:///android_asset/Website624082/about.html", shadowOf(second.webView).getLastLoadedUrl());

		// An opaque link that names only the screen starts it without a page extra.
		assertNull(open(screen, "mivorio:Website624082").getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));
		assertNull(open(screen, "mivorio:NoSuchScreen"));
		assertEquals("Failed to open mivorio:NoSuchScreen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksOpenTheirAppsOrSayThatNoneTakesThem() {
		Website624082 screen = launch(launcherIntent()).get();
		// Each link goes out with its URI unchanged: sms and smsto use SENDTO, the rest VIEW.
		String[][] links = {{"mailto:support@example.com", Intent.ACTION_VIEW}, {"geo:0,0?q=Paris", Intent.ACTION_VIEW},
				{"market://details?id=x", Intent.ACTION_VIEW}, {"sms:5550100", Intent.ACTION_SENDTO}, {"smsto:5550100", Intent.ACTION_SENDTO}};
		for (String[] link : links) {
			Intent intent = open(screen, link[0]);
			assertEquals(link[0], link[1], intent.getAction());
			assertEquals(link[0], intent.getDataString());
		}
		// A tel link opens the dialer with DIAL and keeps * and # in the number, which is its
		// scheme-specific part.
		Intent dial = open(screen, "tel:*#06#");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("*#06#", dial.getData().getSchemeSpecificPart());

		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		// A plain http link returns false, so the WebView loads it itself and no activity is
		// started.
		assertFalse(client.shouldOverrideUrlLoading(screen.webView, "http://127.0.0.1:8765/"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// From here on, intents that no activity resolves fail to start, so the screen shows its
		// toasts for a missing dialer and a missing handler.
		shadowOf(app).checkActivities(true);
		assertNull(open(screen, "tel:5550100"));
		assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
		assertNull(open(screen, "sms:5550100"));
		assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsGoToAViewerOrElseTheBrowser() {
		Website624082 screen = launch(launcherIntent()).get();
		String url = "http://127.0.0.1:8765/song.mp3";
		// Without resolution checks, the download goes out as a VIEW of the URL carrying its MIME
		// type.
		shadowOf(screen.webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(url, viewer.getDataString());
		assertEquals("audio/mpeg", viewer.getType());

		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		// With a browser registered for VIEW of http and checks turned on, the screen ends up
		// starting the URL with no type, which the browser takes.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(app).checkActivities(true);
		shadowOf(screen.webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(url, browse.getDataString());
		assertNull(browse.getType());
	}

	@Test
	public void refusesGeolocationAndGoesUpToTheFirstScreen() throws Exception {
		ActivityController<Website624082> controller = launch(launcherIntent());
		Website624082 screen = controller.get();
		WebChromeClient chrome = shadowOf(screen.webView).getWebChromeClient();
		List<Object> answer = new ArrayList<>();
		// The callback records the origin and the allow flag the screen answers with; the expected
		// answer is the same origin with false.
		chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> {
			answer.add(origin);
			answer.add(allow);
		});
		assertEquals(List.of("http://127.0.0.1", false), answer);

		// Up navigation is enabled, and pressing home starts Audio370743 with CLEAR_TOP and
		// finishes this screen.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals("com.mivorio.dev710560.app838249.Audio370743", up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
