/*
 * On the IntentService worker thread, it reads the track, asset folder and sound type from the
 * intent, then picks the public folder for that type. It copies the track there from assets, over
 * HTTP(S) or from a local file. It then replaces any MediaStore row for that path and makes the
 * inserted row the default sound. Exactly one local broadcast follows each intent.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track into the public Ringtones, Notifications or Alarms folder, registers it in MediaStore and makes it
// the default sound of that type; tells the screens RINGTONE_SET or ERROR.
public class SetRingtoneService extends IntentService {
	/**
	 * The prefix keeps this service's action and extra names apart from those of other components.
	 */
	private static final String PREFIX = "com.mivorio.dev710560.app838249.SetRingtoneService.";
	private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// When the extra is absent the type is TYPE_RINGTONE, and any type other than alarm or
		// notification also lands in the Ringtones folder.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		if (item != null) {
			try {
				String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
						: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// Creates the folder if it is missing; if it still cannot exist, opening the
				// output file throws an IOException and ERROR is sent.
				dir.mkdirs();
				File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
				copy(item, folder, file);
				Uri uri = register(item, file, type);
				// insert can return null; the default then stays unchanged and ERROR is sent, even
				// though the file was copied.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					set = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// RINGTONE_SET only when the default was changed. Because of the DEFAULT category, a
		// receiver's filter must list CATEGORY_DEFAULT to match.
		Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The source depends on the item. An asset path is joined to the folder when one is given, so
	 * folder "tones" and uri "a.mp3" read "tones/a.mp3". An http or https URI is read as a URL
	 * stream. Anything else is read from the file path of the URI.
	 */
	private void copy(AudioItem item, String folder, File file) throws IOException {
		WifiManager.WifiLock wifiLock = null;
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		} else if (item.uri.startsWith("http:") || item.uri.startsWith("https:")) {
			// The Wi-Fi lock is held for the whole download and released on every path: at once if
			// opening fails, otherwise in the outer finally.
			wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "SetRingtoneService");
			wifiLock.acquire();
			try {
				in = new URL(item.uri).openStream();
			} catch (IOException | RuntimeException e) {
				// Released here because the finally blocks below are not reached when the stream
				// cannot be opened.
				wifiLock.release();
				throw e;
			}
		} else {
			in = new FileInputStream(Uri.parse(item.uri).getPath());
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Copies in 8 KB chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			// The input is closed and the lock released even when writing or closing the output
			// fails.
			in.close();
			if (wifiLock != null) {
				wifiLock.release();
			}
		}
	}

	/**
	 * Deleting any row with the same absolute path first leaves a single entry when the same track
	 * is set again. Only the flag for the chosen type is true, and the size is that of the copied
	 * file.
	 */
	private Uri register(AudioItem item, File file, int type) {
		String path = file.getAbsolutePath();
		// The table, internal or external audio, is chosen from the file path.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return getContentResolver().insert(table, values);
	}
}
