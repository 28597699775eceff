/*
 * Tests the metadata tasks and the stream-status task by making the test itself their callback,
 * which records each callback argument in calls in the order it arrives. Asset metadata goes into
 * Robolectric's metadata retriever shadow, keyed by the asset's descriptor, offset and length.
 * Stream pages come from a local JDK HTTP server on a free port. The run helper executes a task,
 * waits for its background result, drains the main looper so the callbacks fire, and returns the
 * last recorded call.
 */
package com.mivorio.dev710560.app838249;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest implements TrackInfoCallback, StreamStatusTask.ItemCallback {
	/**
	 * Holds TrackInfo and AudioItemResult objects and "url code" strings in arrival order; tests
	 * read the last or the second-to-last entry.
	 */
	private final List<Object> calls = new ArrayList<>();
	private HttpServer server;

	public void onTrackInfo(TrackInfo info) { calls.add(info); }
	public void onResult(AudioItemResult result) { calls.add(result); }
	public void onError(String url, int code) { calls.add(url + " " + code); }

	@After
	public void stop() {
		// Stops the server with no delay; tests that never start it leave server null.
		if (server != null) server.stop(0);
	}

	@SafeVarargs
	private final <P> Object run(AsyncTask<P, Void, ?> task, P... params) throws Exception {
		// get only waits for the background result, for at most 30 seconds; the callbacks run
		// later, when the main looper is idled.
		task.execute(params).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns whatever was added last, so a task that made no call yields an older entry, and
		// an empty list throws.
		return calls.get(calls.size() - 1);
	}

	/**
	 * The shadow finds metadata by data source, so the key must be built from the same descriptor,
	 * offset and length the task reads; the returned descriptor is what the test passes to the
	 * task.
	 */
	private AssetFileDescriptor asset(String file, int key, String value) throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio370743/playlist_838249_710560_370743/" + file);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
		return afd;
	}

	private String page(String path, int status, String body) {
		// Each context answers its path prefix with the given status and UTF-8 body. The URL uses
		// the real port, because the server was bound to port 0.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void assetTrackGivesItsTagsAndAnUntaggedOneBlanks() throws Exception {
		AssetFileDescriptor tagged = asset("tone_a.ogg", METADATA_KEY_ARTIST, "Mivorio");
		// Building the data source again from the same descriptor gives the same key as the first
		// tag, so the extra tags join that entry.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "2017"); // what Android reads from Vorbis DATE=
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Test");
		TrackInfo info = (TrackInfo) run(new AssetMetadataTask(this), tagged);
		assertEquals("Mivorio|Tones|2017|Test", info.artist + "|" + info.album + "|" + info.year + "|" + info.genre);

		// No metadata is registered for tone_b.ogg, so every field is an empty string rather than
		// null; that is why the result is just the three separators.
		info = (TrackInfo) run(new AssetMetadataTask(this), RuntimeEnvironment.getApplication().getAssets().openFd("Audio370743/playlist_838249_710560_370743/tone_b.ogg"));
		assertEquals("|||", info.artist + "|" + info.album + "|" + info.year + "|" + info.genre);
	}

	@Test
	public void retargetedCallbackFillsTheYearFieldWithTheYear() throws Exception {
		// the callback of a screen not built here, pointed at Audio370754
		Audio370754 screen = Robolectric.buildActivity(Audio370754.class).create().get();
		// A YEAR key is registered here, not DATE; the assertion reads the year text in dialog 2
		// of the screen, which the callback must have shown while the looper was idled.
		AssetFileDescriptor afd = asset("tone_a.ogg", METADATA_KEY_YEAR, "2017");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), METADATA_KEY_GENRE, "Ambient");
		AudioItem item = new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET, "", "", "");
		// Calls execute directly because the callback is a closure over the screen and item, not
		// this test, so calls records nothing.
		new AssetMetadataTask(new Audio370745Closure17(screen, item)).execute(afd).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2017", ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void metadataRules() throws Exception {
		// No artist tag: the album artist stands in.
		assertEquals("Band", ((TrackInfo) run(new AssetMetadataTask(this), asset("tone_b.ogg", METADATA_KEY_ALBUMARTIST, "Band"))).artist);
		// A file the retriever cannot read gives null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3", new HashMap<String, String>()), new IllegalArgumentException());
		// The shadow throws IllegalArgumentException for this path; the task reports it as a null
		// callback argument, which run then returns.
		assertNull(run(new LocalMetadataTask(this), "/sdcard/bad.mp3"));
		// A cancelled task calls nobody.
		calls.clear();
		LocalMetadataTask task = new LocalMetadataTask(this);
		task.execute("/sdcard/x.mp3");
		// Cancelling right after execute, before the looper is idled, must suppress every
		// callback; calls was cleared above, so any call would show up.
		task.cancel(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}

	@Test
	public void streamStatusPageGivesTheNumbersAndTitle() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		// The page is served at /7.html, but the task gets the base URL ending in a slash, so it
		// has to append the page name itself.
		String url = page("/7.html", 200, "<html><body>12,1,40,100,9,128,Mivorio - Tone, live</body></html>").replace("7.html", "");
		AudioItemResult r = (AudioItemResult) run(new StreamStatusTask(this), url);
		// The body's fields are current listeners, online, peak, max, unique and bitrate, and
		// everything after the sixth comma is the title, so the comma in "Tone, live" stays part
		// of it.
		assertEquals("12 1 40 100 9 128 Mivorio - Tone, live", r.currentListeners + " " + r.online + " " + r.peakListeners + " "
				+ r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getStreamTitle());
	}

	@Test
	public void streamStatusErrorsReachOnErrorWithTheirCode() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		String garbled = page("/garbled/7.html", 200, "<html><body>12,1,40</body></html>").replace("7.html", "");
		// Here /7.html is stripped entirely, leaving no trailing slash, unlike the garbled URL.
		String failing = page("/failing/7.html", 500, "oops").replace("/7.html", "");
		String noBody = page("/icy/7.html", 200, "ICY 200 OK").replace("/7.html", "");
		// A port is bound and then closed, so nothing listens there and a connection to it is
		// refused.
		ServerSocket socket = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
		String offline = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		String[] urls = { garbled, failing, offline, "no-scheme" };
		// Codes by index: -1 for the three-field body, -2 for the 500 response and the refused
		// connection, and -3 for the URL without a scheme.
		String[] codes = { " -1", " -2", " -2", " -3" };
		for (int i = 0; i < urls.length; i++) {
			// Each failure ends with the shared empty result, added after the onError string,
			// which is why that string is the second-to-last entry.
			assertSame(AudioItemResult.empty(), run(new StreamStatusTask(this), urls[i]));
			assertEquals(urls[i] + codes[i], calls.get(calls.size() - 2));
		}
		calls.clear();
		// A body that is not an HTML page gives the empty result without calling onError, so calls
		// holds only that one result.
		assertSame(AudioItemResult.empty(), run(new StreamStatusTask(this), noBody));
		assertEquals(1, calls.size());
	}
}
