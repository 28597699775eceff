/*
 * Robolectric tests covering AudioCacheService, FileDownloader, the cache loader, saver and
 * updater services, and AudioCacheMap. A local HttpServer serves three paths: a full track, a slow
 * track that stalls after its first MiB until released, and a 500 error. A LocalBroadcastManager
 * receiver records every cache broadcast in order. Worker services are run by taking the next
 * started intent, calling onHandleIntent on the test thread and then idling the main looper so
 * that posted results are delivered. Static singletons are cleared around each test so that state
 * does not leak between tests.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app838249.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action and extra names are built from this prefix as plain strings, so the tests check the
	 * exact names sent.
	 */
	private static final String P = "com.mivorio.dev710560.app838249.";
	/**
	 * setUp fills the track with i*31 truncated to a byte (i=9 gives 279, stored as 23), so a
	 * partial or shifted copy fails assertArrayEquals.
	 */
	private static final byte[] TRACK = new byte[50000];
	/**
	 * The server counts this down once the first MiB of the slow track is flushed, which tells the
	 * test the downloader is mid-transfer.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Lets the slow handler send the rest; tearDown also releases it so the handler does not wait
	 * out its 10 s.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private final List<Intent> sent = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) (i * 31);
		app = RuntimeEnvironment.getApplication();
		// Clears the broadcast manager singleton, dropping receivers from earlier tests; the next
		// line does the same for the service's static cache maps.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Downloads need writable storage; individual tests switch to read-only where they check
		// the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 binds a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			x.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = x.getResponseBody()) { out.write(TRACK); }
		});
		server.createContext("/slow.mp3", x -> {
			// Declares 3 MiB and sends 1 MiB, waits, then sends 2 MiB; a write after the client
			// hangs up throws and is ignored.
			x.sendResponseHeaders(200, 3 << 20);
			try (OutputStream out = x.getResponseBody()) {
				out.write(new byte[1 << 20]);
				out.flush();
				slowStarted.countDown();
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(new byte[2 << 20]);
			} catch (IOException | InterruptedException e) { /* the client hung up */ }
		});
		// A length of -1 sends headers with no body.
		server.createContext("/broken.mp3", x -> { x.sendResponseHeaders(500, -1); x.close(); });
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// STATUS_CHANGE plus the five result actions; the DEFAULT category lets intents that carry
		// CATEGORY_DEFAULT match.
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
		for (String a : new String[]{"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) filter.addAction(P + "AudioCache.broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { sent.add(intent); }
		}, filter);
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		server.stop(0);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // leave no receivers of ours to later tests
	}

	private Intent cacheIntent(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	private Intent nextStarted() {
		// Pops the next intent passed to startService, or null when none is left.
		return shadowOf(app).getNextStartedService();
	}

	// Runs the next started FileDownloader / loader / saver / updater request the way its worker thread would.
	private void runNext(Class<? extends android.app.IntentService> type) {
		// Asserts which service was started. It then calls the protected onHandleIntent by
		// reflection, synchronously, and idles the main looper so that status posted back to the
		// service is applied.
		Intent next = nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		ServiceController<? extends android.app.IntentService> controller = Robolectric.buildService(type, next).create();
		ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> sentValues(String action, String extra) {
		List<String> values = new ArrayList<>();
		// Collects the named extra from each recorded broadcast with that action, in the order
		// received.
		for (Intent i : sent) if (i.getAction().equals(P + "AudioCache.broadcast." + action)) values.add(i.getStringExtra(P + "extra." + extra));
		return values;
	}

	@Test
	public void downloadFetchesTrackIntoCacheAndSendsAutoplay() throws Exception {
		String uri = base + "/track.mp3";
		// An AudioService PLAY PendingIntent that the service should fire after the download; the
		// last assertion finds it as the next started service.
		PendingIntent play = PendingIntent.getService(app, IdGenerator.next(), new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, cacheIntent("DOWNLOAD", uri)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).create().startCommand(0, 1).get();
		runNext(FileDownloader.class);

		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		// The cache file is the cache folder plus the URI's last path segment.
		assertEquals(service.cache.getFolder() + "track.mp3", item.fileName);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(item.fileName).toPath()));
		// Exactly these three statuses, in this order, with no duplicates.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sentValues("STATUS_CHANGE", "STATUS"));
		assertEquals(List.of(item.fileName), sentValues("DOWNLOADED", "TO_PATH"));
		assertEquals(P + "audio.action.PLAY", nextStarted().getAction());
	}

	@Test
	public void cancelStopsRunningDownloadAndServerErrorsEndInError() throws Exception {
		String uri = base + "/slow.mp3";
		// This downloader is started with startCommand so that it runs on its own worker thread,
		// which lets the test cancel it mid-transfer.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, cacheIntent("DOWNLOAD", uri)).create().startCommand(0, 1).get();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted()).create().startCommand(0, 1);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		// Applies the DOWNLOADING status the service received on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.DOWNLOADING, service.getCacheItem(uri).state);
		// cancelDownload starts a cancel intent, which is delivered to the busy downloader as its
		// second command.
		service.cancelDownload(uri);
		Intent cancel = nextStarted();
		downloader.withIntent(cancel).startCommand(0, 2);
		downloader.destroy(); // as Android does after its stopSelf()
		// Lets the server finish or fail on the closed connection, so the worker is not left
		// blocked on a read.
		slowRelease.countDown();
		((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
		// After joining the downloader's worker thread, which is found through its mServiceLooper
		// field, this delivers the results it posted.
		shadowOf(Looper.getMainLooper()).idle();
		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheState.CANCELLED, item.state);
		assertFalse(item.cached);
		// The partial file must be gone after the cancel.
		assertFalse(new File(item.fileName).exists());

		// A 500 reply and a path with no handler must each end in ERROR with exactly one ERROR
		// broadcast.
		for (String path : new String[]{"/broken.mp3", "/missing.mp3"}) {
			sent.clear();
			service.onStartCommand(cacheIntent("DOWNLOAD", base + path), 0, 3);
			runNext(FileDownloader.class);
			assertEquals(CacheState.ERROR, service.getCacheItem(base + path).state);
			assertFalse(service.getCacheItem(base + path).cached);
			assertEquals(1, sentValues("ERROR", "FILE").size());
		}
	}

	@Test
	public void requestsThatFetchNothingLeaveNoDownloadNotification() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		// Places a real file in the cache folder and marks its URI cached, so a DOWNLOAD for it
		// has nothing to fetch.
		File file = new File(service.cache.getFolder(), "have.mp3");
		assertTrue(file.getParentFile().mkdirs());
		Files.write(file.toPath(), TRACK);
		service.cache.setPath(base + "/have.mp3", file.getPath());
		service.setCached(base + "/have.mp3", true);
		controller.withIntent(cacheIntent("DOWNLOAD", base + "/have.mp3")).startCommand(0, 1); // already in the cache
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(service.download(base + "/track.mp3")); // downloads are not allowed
		// Neither the cached request nor the refused download may have put up a foreground
		// notification.
		assertNull(shadowOf(service).getLastForegroundNotification());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service.download(base + "/track.mp3");
		runNext(FileDownloader.class);
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(base + "/track.mp3").state);
		assertTrue(shadowOf(service).isForegroundStopped()); // the notification goes with the last download
	}

	@Test
	public void cancelOfAQueuedDownloadOrWithoutExtrasEndsInNoErrorOrCrash() throws Exception {
		// The two URIs differ only in the query string, so they are separate keys.
		String a = base + "/track.mp3", b = base + "/track.mp3?copy=2";
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.download(a);
		service.download(b);
		service.cancelDownload(b); // b waits behind a: the downloader leaves the cancel to its worker queue
		// Three requests run in start order: a, b, then the cancel. Because nothing is running by
		// then, b stays downloaded and no ERROR is sent.
		runNext(FileDownloader.class);
		runNext(FileDownloader.class);
		runNext(FileDownloader.class); // the cancel, after b
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(b).state);
		assertTrue(service.getCacheItem(b).cached);
		assertEquals(List.of(), sentValues("ERROR", "FILE"));

		// A cancel with no extras passes if creating, handling and destroying the service throws
		// nothing.
		Intent bare = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
		Robolectric.buildService(FileDownloader.class, bare).create().startCommand(0, 1).destroy();
	}

	// Holds its worker in the cache map's save until the test has cancelled and destroyed the service.
	public static class SavePausingUpdater extends AudioCacheUpdater {
		/**
		 * Released when the save reaches openFileOutput, that is, while the map is being written.
		 */
		final CountDownLatch saving = new CountDownLatch(1);
		/**
		 * Released by the test once the cancel and destroy have happened; the save waits at most
		 * 10 s before going on with the real write.
		 */
		final CountDownLatch destroyed = new CountDownLatch(1);

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			saving.countDown();
			try { destroyed.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			return super.openFileOutput(name, mode);
		}
	}

	@Test
	public void updaterCancelledAndDestroyedWhileSavingDoesNotCrash() throws Exception {
		Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, SavePausingUpdater.class)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat").putExtra(P + "extra.KEY", "y").putExtra(P + "extra.PATH", "/y.mp3");
		ServiceController<SavePausingUpdater> controller = Robolectric.buildService(SavePausingUpdater.class, update).create();
		SavePausingUpdater updater = controller.get();
		List<Throwable> thrown = new ArrayList<>();
		// A separate thread so that the test can cancel and destroy the service mid-save;
		// throwables are collected because on another thread they would not fail the test.
		Thread worker = new Thread(() -> {
			try { updater.onHandleIntent(update); } catch (Throwable t) { thrown.add(t); }
		});
		worker.start();
		assertTrue(updater.saving.await(10, TimeUnit.SECONDS));
		// CANCEL arrives as a second command while the worker is held inside the save.
		controller.withIntent(new Intent(P + "AudioCacheUpdater.action.CANCEL")).startCommand(0, 2);
		controller.destroy();
		updater.destroyed.countDown();
		worker.join(10000);
		assertEquals(List.of(), thrown);
	}

	@Test
	public void deleteRemovesCachedFileOrReportsItCannot() throws Exception {
		// Any AsyncTask runs at once on the calling thread, so both deletes finish before the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		File file = new File(service.cache.getFolder(), "a.mp3");
		File stuck = new File(service.cache.getFolder(), "b.mp3"); // a folder with a file in it cannot be deleted
		// Makes b.mp3 a directory holding a child, so that deleting it fails.
		assertTrue(new File(stuck, "inside").mkdirs());
		Files.write(file.toPath(), TRACK);
		for (File f : new File[]{file, stuck}) {
			// Each file's name serves as its key.
			service.cache.setPath(f.getName(), f.getPath());
			service.setCached(f.getName(), true);
		}
		controller.withIntent(cacheIntent("DELETE", "a.mp3")).startCommand(0, 1);
		controller.withIntent(cacheIntent("DELETE", "b.mp3")).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(file.exists());
		assertFalse(service.getCacheItem("a.mp3").cached);
		// After deletion the entry remains, not cached and in READY.
		assertEquals(CacheState.READY, service.getCacheItem("a.mp3").state);
		assertEquals(List.of("a.mp3"), sentValues("DELETED", "FROM_URI"));
		// The error text is the resource string formatted with the undeletable path.
		assertEquals(List.of(app.getString(R.string.unable_to_delete_file, stuck.getPath())), sentValues("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.getCacheItem("b.mp3").cached);
	}

	@Test
	public void cacheMapIsSavedUpdatedLoadedAndOldScreenMapMerged() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String file = "audio_cache.dat";
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().setCurrentFile(file);
		// The first load finds no saved file yet.
		runNext(AudioCacheLoader.class); // nothing saved yet
		first.get().setCached("x", true);
		first.get().setStatus("x", CacheState.DOWNLOADED);
		// SAVE_CACHE starts the saver, whose SAVED broadcast names the file written.
		first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		runNext(AudioCacheSaver.class);
		assertEquals(List.of(file), sentValues("SAVED", "FILENAME"));

		Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", file).putExtra(P + "extra.KEY", "y").putExtra(P + "extra.PATH", "/y.mp3");
		// The service is destroyed before the updater runs, so the updater writes y into the saved
		// file itself; the second service must then load both x and y.
		first.destroy();
		Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);

		// Writes a second map file that holds only z.
		AudioCacheMap old = new AudioCacheMap();
		old.setStatus("z", CacheState.NONE);
		old.save(app, "Audio370743_cache.dat", new CancellationSignal());
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.setCurrentFile(file);
		second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
		runNext(AudioCacheLoader.class);
		assertTrue(second.getCacheItem("x").cached);
		assertEquals(CacheState.DOWNLOADED, second.getCacheItem("y").state);
		assertEquals("/y.mp3", second.getCachePath("y"));

		// Loading and merging this file adds z, and afterwards the file is deleted.
		second.preloadCache("Audio370743_cache.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(second.isAvailable("x") && second.isAvailable("y") && second.isAvailable("z"));
		assertFalse(app.getFileStreamPath("Audio370743_cache.dat").exists());
		second.preloadCache("Audio370743_cache.dat"); // marked not found: no second load
		// No loader was started for the repeated preload.
		assertNull(nextStarted());
	}

	@Test
	public void mapMergesPathsAndStates() {
		List<String> changes = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap();
		// Records key:state for each change the map reports.
		map.statusListener = (key, state) -> changes.add(key + ":" + state);
		map.setStatus("a", CacheState.QUEUED);
		// Setting the same status again is not reported: only one QUEUED is expected.
		map.setStatus("a", CacheState.QUEUED);
		map.setCached("a", true);
		map.setStatus("a", CacheState.DOWNLOADED);
		assertEquals(List.of("a:QUEUED", "a:DOWNLOADED"), changes);
		assertTrue(map.isCached("a"));

		assertEquals("/stored/b.mp3", map.getPath("/stored/b.mp3")); // not a key: the path itself
		// An unknown key reads as NONE.
		assertEquals(CacheState.NONE, map.getStatus("nothing"));
		AudioCacheMap other = new AudioCacheMap();
		other.setPath("a", "/new/a.mp3");
		other.setPath("c", "/c.mp3");
		map.setPath("b", "/b.mp3");
		// For a key present in both maps, the other map's entry replaces the whole entry, so a
		// loses its cached flag. Keys only in this map stay, and keys only in the other map are
		// added.
		map.merge(other);
		assertEquals("/new/a.mp3", map.getPath("a"));
		assertFalse(map.isCached("a")); // the other map's entry wins whole
		assertEquals("/b.mp3", map.getPath("b"));
		assertEquals("/c.mp3", map.getPath("c"));
	}

	@Test
	public void newPathsAvoidTakenNamesAndStorageRulesGateTheCache() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		String folder = map.getFolder();
		new File(folder).mkdirs();
		// song.mp3 already exists on disk, so makePath appends _0001 before the extension.
		assertTrue(new File(folder, "song.mp3").createNewFile());
		String second = map.makePath("http://h/a/song.mp3");
		assertEquals(folder + "song_0001.mp3", second);
		map.setPath("http://h/a/song.mp3", second);
		// A name already assigned in the map counts as taken even though no such file exists,
		// giving _0002.
		assertEquals(folder + "song_0002.mp3", map.makePath("http://h/b/song.mp3"));

		try {
			// Loading a missing file must throw FileNotFoundException.
			map.load(app, "absent.dat", new CancellationSignal());
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
		map.save(app, "kept.dat", new CancellationSignal());
		CancellationSignal cancelled = new CancellationSignal();
		cancelled.cancel();
		new AudioCacheMap().save(app, "kept.dat", cancelled); // a cancelled save keeps the old file
		AudioCacheMap loaded = new AudioCacheMap();
		loaded.load(app, "kept.dat", new CancellationSignal());
		// The path saved before the cancelled save is loaded back unchanged.
		assertEquals(second, loaded.getPath("http://h/a/song.mp3"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage still counts as available, yet download refuses it and starts no
		// service.
		assertTrue(DeviceState.isStorageAvailable());
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(service.download(base + "/track.mp3"));
		assertNull(nextStarted());
	}
}
