package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// The download cache: source URI -> CacheItem, shared between the main thread and the loader/saver threads.
// File layout: int count, then count x { UTF key, int progress, UTF state, boolean cached, UTF fileName }.
public final class AudioCacheMap {
	public interface MapListener {
		void onFileDeleted(String from, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	StatusListener statusListener;
	MapListener mapListener;

	public AudioCacheMap() {
	}

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key reads as CacheItem.empty() and adds no entry; only the setters create
		// entries.
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	// The stored path of a key; a path that is no key (the screens pass stored paths) is returned as it is.
	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : key;
	}

	String getFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.mivorio.dev710560.app838249/cache/";
	}

	// The full path of a new file for the key: a name that neither exists nor is held by another entry.
	synchronized String makePath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name with only a leading dot (".cache") whole, with no extension split
		// off.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String path = getFolder() + name;
		// If song.mp3 is taken, this tries song_0001.mp3, song_0002.mp3 and so on; %04x is hex, so
		// the tenth try is song_000a.mp3.
		for (int n = 1; new File(path).exists() || isHeldByOther(key, path); n++) {
			path = getFolder() + String.format(Locale.US, "%s_%04x%s", base, n, extension);
		}
		return path;
	}

	private boolean isHeldByOther(String key, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The key's own entry may keep its path; only other keys block a name.
			if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(path)) {
				return true;
			}
		}
		return false;
	}

	synchronized void setPath(String key, String path) {
		CacheItem item = getItem(key);
		items.put(key, new CacheItem(item.progress, item.state, item.cached, path));
	}

	synchronized void setCached(String key, boolean cached) {
		CacheItem item = getItem(key);
		items.put(key, new CacheItem(item.progress, item.state, cached, item.fileName));
	}

	synchronized void setProgress(String key, int progress) {
		CacheItem item = getItem(key);
		items.put(key, new CacheItem(progress, item.state, item.cached, item.fileName));
	}

	synchronized void setStatus(String key, CacheItem.CacheState state) {
		CacheItem item = items.get(key);
		// An unchanged state returns early, so the listener hears only real changes.
		if (item != null && item.state == state) {
			return;
		}
		if (item == null) {
			item = CacheItem.empty();
		}
		items.put(key, new CacheItem(item.progress, state, item.cached, item.fileName));
		// The listener runs while this map's lock is held, on whichever thread set the status.
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	// Takes in all entries of the other map; the other map's entry wins on the same key.
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// The copy is taken under the other map's lock and put under this one, never holding both
		// at once, so two maps merging into each other cannot deadlock.
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	// Replaces the entries with the file's; a cancelled load leaves the map as it was.
	void load(Context context, String fileName, CancellationSignal task) throws IOException {
		Map<String, CacheItem> entries = new LinkedHashMap<>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			int count = in.readInt();
			// Reading stops on cancel, and the partial entries are dropped below.
			for (int i = 0; i < count && !task.isCanceled(); i++) {
				String key = in.readUTF();
				int progress = in.readInt();
				// valueOf throws IllegalArgumentException for an unknown state name, which is not
				// an IOException.
				CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
				boolean cached = in.readBoolean();
				entries.put(key, new CacheItem(progress, state, cached, in.readUTF()));
			}
		}
		finally {
			in.close();
		}
		if (!task.isCanceled()) {
			synchronized (this) {
				items.clear();
				items.putAll(entries);
			}
		}
	}

	// Writes the file only when all entries are written, so a cancelled save keeps the old file.
	void save(Context context, String fileName, CancellationSignal task) throws IOException {
		Map<String, CacheItem> entries;
		synchronized (this) {
			// Snapshot under the lock, so encoding and writing do not hold up updates from other
			// threads.
			entries = new LinkedHashMap<>(items);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// The count is of the snapshot; a save cut short would hold fewer records than this, hence
		// the cancel check before the file is opened.
		data.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
			if (task.isCanceled()) {
				break;
			}
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeInt(item.progress);
			data.writeUTF(item.state.name());
			data.writeBoolean(item.cached);
			// writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes, before
			// the file is touched.
			data.writeUTF(item.fileName);
		}
		if (task.isCanceled()) {
			return;
		}
		// MODE_PRIVATE replaces the old contents, so the file is opened only once all bytes are
		// ready.
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(bytes.toByteArray());
		}
		finally {
			out.close();
		}
	}
}
