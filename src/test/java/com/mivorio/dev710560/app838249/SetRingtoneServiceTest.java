/*
 * Runs SetRingtoneService's onHandleIntent directly with an AudioItem, a folder and a
 * RingtoneManager type. It then idles the main looper and returns the suffix of the last local
 * broadcast, RINGTONE_SET or ERROR. The tests check that the file lands in the public directory
 * for that type. They check that a MediaStore row is inserted with _data, title and only the
 * matching type flag set, and that the system default for that type points at the inserted row.
 * Sources covered are an app asset, a local file URI and an HTTP download from an embedded server,
 * plus a missing asset, a failed download and a refused connection.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev710560.app838249.SetRingtoneService.";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Action names with the prefix stripped, in arrival order.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// Robolectric's FakeMediaProvider enforces scoped storage (API 29+); the app targets 28 and writes _data, so
		// MediaStore calls are only recorded here.
		ShadowContentResolver.registerProviderInternal("media", null);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) { broadcasts.add(intent.getAction().substring(PREFIX.length())); }
		}, filter);
	}

	/**
	 * Builds the service with the same intent and calls onHandleIntent on the test thread; idling
	 * the main looper delivers its broadcast. The get throws if nothing has been received yet.
	 */
	private String set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
		String folder = "Audio370754/playlist_838249_710560_370754";
		AudioItem item = new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET, "", "", "");
		// types, dirs and flags are parallel: entry i of each belongs to the same ringtone type.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		for (int i = 0; i < types.length; i++) {
			assertEquals("RINGTONE_SET", set(item, folder, types[i]));
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_a.ogg");
			// The copy must hold the whole asset, compared by its length.
			assertEquals(3103, file.length());
			List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
			ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
			assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
			assertEquals("Tone A", row.getAsString("title"));
			for (int j = 0; j < flags.length; j++) {
				// Only the flag for the current type is true; the message names the flag that
				// differs.
				assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
			}
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			// The stored default is the insert URI plus a row id, so the regex strips the last
			// "/digits" before comparing.
			assertEquals(inserts.get(inserts.size() - 1).getUri().toString(), uri.toString().replaceFirst("/\\d+$", ""));
		}
		// An asset that does not exist ends in ERROR.
		assertEquals("ERROR", set(new AudioItem("missing.ogg", "", "", AudioItem.TrackType.ASSET, "", "", ""), folder, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void localAndRemoteFilesAreCopiedAndAFailedDownloadIsAnError() throws Exception {
		File local = new File(context.getCacheDir(), "local.mp3");
		FileOutputStream out = new FileOutputStream(local);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		assertEquals("RINGTONE_SET", set(new AudioItem("file://" + local.getAbsolutePath(), "", "", AudioItem.TrackType.AUDIO_URL, "", "", ""), "", RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "local.mp3").length());

		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write(new byte[5]);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("RINGTONE_SET", set(new AudioItem(base + "/remote.mp3", "", "", AudioItem.TrackType.AUDIO_URL, "", "", ""), "", RingtoneManager.TYPE_ALARM));
			assertEquals(5, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.mp3").length());
			// No context handles /gone.mp3, so the server answers with an error status, and the
			// service reports ERROR.
			assertEquals("ERROR", set(new AudioItem(base + "/gone.mp3", "", "", AudioItem.TrackType.AUDIO_URL, "", "", ""), "", RingtoneManager.TYPE_ALARM));
		} finally {
			server.stop(0);
		}
		// The server is gone now: the connection is refused, and the Wi-Fi lock goes as on every other way out.
		String closed = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
		assertEquals("ERROR", set(new AudioItem(closed, "", "", AudioItem.TrackType.AUDIO_URL, "", "", ""), "", RingtoneManager.TYPE_ALARM));
		assertEquals(0, shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		// Setting the same file again replaces its MediaStore row.
		assertEquals("_data=?", shadowOf(context.getContentResolver()).getDeleteStatements().get(0).getWhere());
	}
}
