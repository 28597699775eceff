/*
 * Holds a screen's AudioItems, a current position and the rules for moving through them. In
 * SEQUENTIAL mode the play order is the item order; in SHUFFLE mode it is a stored permutation,
 * rebuilt whenever its length stops matching the items. previous and next move the position
 * through that order, and next also applies the repeat mode and source when a track completes.
 * PlaylistBuilder fills the items on the calling thread, optionally downloading m3u, pls or RSS
 * entries and expanding them into tracks, and another thread can cancel it; build copies its
 * fields into a new Playlist. PlaylistStore turns a Playlist into JSON for save, or reads one back
 * with load.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

// The tracks of a screen, their play order (shuffle and repeat modes) and the current track.
class Playlist {
	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum AdvanceReason {
		MANUAL, TRACK_COMPLETED
	}

	// AUTOMATIC moves on to the next track when one ends; MANUAL stops there.
	enum PlaylistSource {
		AUTOMATIC, MANUAL
	}

	/**
	 * Matches ".m3u" or ".pls" at the end of the string or just before a query, in any case:
	 * "radio.PLS?id=3" matches, "radio.pls.mp3" does not.
	 */
	private static final Pattern PLAYLIST_FILE = Pattern.compile("\\.(m3u|pls)($|\\?)", Pattern.CASE_INSENSITIVE);

	/**
	 * The only field isSamePlaylist compares; a null id never counts as the same playlist.
	 */
	String id;
	String activityClassName;
	String folder = "";
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Neither written by toJson nor compared by equalsPlaylist.
	 */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private List<AudioItem> items = new ArrayList<AudioItem>();
	// Play order in SHUFFLE mode: a permutation of the item indexes.
	private List<Integer> sequence = null;
	// Index of the current item, -1 if none.
	private int position = -1;
	/**
	 * Copied from the builder, where it is the time add finished; saved in JSON and compared by
	 * equalsPlaylist.
	 */
	private long timestamp;

	Playlist() {
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Checks position against the current item count, so callers get -1 rather than an
	 * out-of-range index.
	 */
	int getCurrentIndex() {
		return isValidIndex(position) ? position : -1;
	}

	/**
	 * Any out-of-range index, -1 included, clears the current track.
	 */
	void setCurrentIndex(int index) {
		position = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		return index == getCurrentIndex();
	}

	AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	/**
	 * Gives "" rather than null for a missing index.
	 */
	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : "";
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/**
	 * Case-insensitive match; if two items share a URI, the first one wins.
	 */
	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equalsIgnoreCase(uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Compares every field except playbackState; a null sequence differs from an empty one.
	 */
	boolean equalsPlaylist(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		return eq(id, other.id) && eq(activityClassName, other.activityClassName) && eq(folder, other.folder)
				&& source == other.source && shuffleMode == other.shuffleMode && repeatMode == other.repeatMode
				&& position == other.position && items.equals(other.items) && eq(sequence, other.sequence)
				&& timestamp == other.timestamp;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	// Takes over the other playlist's shuffle order if it fits this one; false if the caller has to shuffle.
	boolean takeShuffleOrderFrom(Playlist other) {
		// An empty playlist takes any order. Otherwise the lengths must agree: a 5-entry order
		// fits 5 items, but with 4 items this returns false. The list is copied, so later changes
		// to either order stay separate.
		if (other != null && other.sequence != null && (other.sequence.size() == size() || size() == 0)) {
			sequence = new ArrayList<Integer>(other.sequence);
			return true;
		}
		return false;
	}

	/**
	 * Replaces any earlier order with a fresh random permutation of 0..size-1.
	 */
	void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		sequence = order;
	}

	// The item indexes in play order.
	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Reshuffles lazily, for example when an order taken over while this playlist was
			// empty no longer fits its items.
			if (sequence == null || sequence.size() != items.size()) {
				shuffle();
			}
			return sequence;
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	void previous() {
		if (items.isEmpty()) {
			position = -1;
			return;
		}
		List<Integer> order = order();
		// p is -1 when nothing is current, and p <= 0 wraps to the last entry: with order [2,0,1]
		// and item 2 current, p is 0 and the new position is 1.
		int p = order.indexOf(getCurrentIndex());
		position = order.get(p <= 0 ? order.size() - 1 : p - 1);
	}

	// Moves to the next track; false if there is none to play (the end of the playlist, or a MANUAL source
	// when a track has ended).
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			position = -1;
			return false;
		}
		List<Integer> order = order();
		int p = order.indexOf(getCurrentIndex());
		// A manual skip ignores repeat mode and source and wraps around; with nothing current, p
		// is -1 and the first entry in the order is chosen.
		if (reason == AdvanceReason.MANUAL) {
			position = order.get((p + 1) % order.size());
			return true;
		}
		// When a track completes, position stays unchanged if nothing is current or the source is
		// MANUAL.
		if (p < 0 || source == PlaylistSource.MANUAL) {
			return false;
		}
		// Position stays, so true means the same track plays again.
		if (repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (p + 1 < order.size()) {
			position = order.get(p + 1);
			return true;
		}
		// Past the last entry of a 3-track order (p = 2), ALL_TRACKS goes back to the first entry
		// and any other mode clears the position.
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			position = order.get(0);
			return true;
		}
		position = -1;
		return false;
	}

	/**
	 * True if any declared type can be expanded or any file name looks like an m3u or pls file.
	 * valueOf throws IllegalArgumentException for an unknown type name.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		for (String type : resources.getStringArray(trackTypesResId)) {
			if (AudioItem.TrackType.valueOf(type).isExpandable()) {
				return true;
			}
		}
		for (String file : resources.getStringArray(trackFilesResId)) {
			if (PLAYLIST_FILE.matcher(file).find()) {
				return true;
			}
		}
		return false;
	}

	// Playlists share no state, so there is nothing to check.
	static void checkConsistency() {
	}

	// Builds a playlist from a screen's arrays of files, titles, descriptions and track types.
	static class PlaylistBuilder {
		/**
		 * PENDING, then RUNNING while add runs, then DONE. Once set, CANCELLED is kept: each
		 * transition checks for it under the lock that cancel also takes.
		 */
		private enum State {
			PENDING, RUNNING, CANCELLED, DONE
		}

		String id;
		String activityClassName;
		String folder = "";
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private long timestamp;
		/**
		 * Both fields are volatile because cancel runs on another thread while add and download
		 * read and write them.
		 */
		private volatile State state = State.PENDING;
		private volatile URLConnection connection = null;

		PlaylistBuilder(Context context) {
			// The screen's class name serves as both id and activityClassName.
			this(context.getClass().getName(), context.getClass().getName());
		}

		PlaylistBuilder(String id, String activityClassName) {
			this.id = id;
			this.activityClassName = activityClassName;
		}

		PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId), false);
		}

		// Like withResources, but a playlist file or feed entry is downloaded and replaced by the tracks it lists.
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			return add(files, titles, descriptions, trackTypes, true);
		}

		private PlaylistBuilder add(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean expand) {
			synchronized (this) {
				if (state != State.CANCELLED) {
					state = State.RUNNING;
				}
			}
			// If any array is null or the lengths differ, nothing is added, but the state still
			// goes to DONE and the timestamp is still set.
			if (files != null && titles != null && descriptions != null && trackTypes != null
					&& files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
				// The state is checked before each entry, so a cancel takes effect after the entry
				// in progress.
				for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
					// An unknown type name throws IllegalArgumentException, which leaves add and
					// reaches the caller.
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
					AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], type, "", "", "");
					List<AudioItem> tracks = null;
					// Expansion needs expand set and either an expandable type or a file that
					// looks like a playlist; ASSET entries are expanded only when their type
					// itself is expandable.
					if (expand && (type.isExpandable() || (type != AudioItem.TrackType.ASSET && PLAYLIST_FILE.matcher(files[i]).find()))) {
						tracks = expand(item);
					}
					// A failed, cancelled or empty expansion keeps the entry itself as a single
					// track.
					if (tracks == null || tracks.isEmpty()) {
						items.add(item);
					} else {
						items.addAll(tracks);
					}
				}
			}
			// Set even when the build was cancelled.
			timestamp = System.currentTimeMillis();
			synchronized (this) {
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
			}
			return this;
		}

		/**
		 * The parser is chosen by content, not by file name: a leading "<" means RSS, a
		 * "[playlist]" header means PLS, and anything else is read as M3U, one track per
		 * non-comment line.
		 */
		private List<AudioItem> expand(AudioItem entry) {
			String body;
			try {
				body = download(entry.uri);
			} catch (IOException | RuntimeException e) {
				// cancel() disconnects from another thread, which can leave the JDK's connection without its client
				return null;
			}
			if (state == State.CANCELLED) {
				return null;
			}
			String text = body.trim();
			if (text.startsWith("<")) {
				return parseFeed(entry, text);
			}
			if (text.toLowerCase(Locale.US).startsWith("[playlist]")) {
				return parsePls(entry, text);
			}
			return parseM3u(entry, text);
		}

		/**
		 * Stores the connection so cancel can disconnect it, and clears it in finally. Connect and
		 * read each time out after 15 s, and the whole body is decoded as UTF-8.
		 */
		private String download(String uri) throws IOException {
			URLConnection c = new URL(uri).openConnection();
			connection = c;
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			InputStream in = null;
			try {
				in = c.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				if (in != null) {
					in.close();
				}
				if (c instanceof HttpURLConnection) {
					((HttpURLConnection) c).disconnect();
				}
				connection = null;
			}
		}

		// An entry of a stream playlist is a stream; any other is an audio file.
		private static AudioItem track(AudioItem entry, String uri, String title) {
			// Entries from a STREAM_URL playlist stay STREAM_URL; all others become AUDIO_URL.
			AudioItem.TrackType type = entry.trackType == AudioItem.TrackType.STREAM_URL
					? AudioItem.TrackType.STREAM_URL : AudioItem.TrackType.AUDIO_URL;
			try {
				// Resolves relative lines against the entry: for an entry at /lists/radio.m3u, the
				// line "a.mp3" becomes /lists/a.mp3 on the same host, while an absolute line
				// replaces the entry URI. If the entry URI is not a URL, the line is kept
				// unchanged.
				uri = new URL(new URL(entry.uri), uri).toString();
			} catch (MalformedURLException e) {
				// keep it as written
			}
			// A null or empty title falls back to the entry's title; the description always comes
			// from the entry.
			return new AudioItem(uri, title != null && !title.isEmpty() ? title : entry.title, entry.description, type, "", "", "");
		}

		static List<AudioItem> parseM3u(AudioItem entry, String text) {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			String title = null;
			for (String line : text.split("\r\n|\r|\n")) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				if (line.startsWith("#")) {
					// "#EXTINF:123,Song A" names the next URI line "Song A". With no comma, the
					// title is null and the entry's title is used. Any other # line is skipped.
					if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					continue;
				}
				tracks.add(track(entry, line, title));
				// An EXTINF title applies only to the single URI line that follows it.
				title = null;
			}
			return tracks;
		}

		static List<AudioItem> parsePls(AudioItem entry, String text) {
			Map<Integer, String> files = new TreeMap<Integer, String>();
			Map<Integer, String> titles = new TreeMap<Integer, String>();
			for (String line : text.split("\r\n|\r|\n")) {
				int eq = line.indexOf('=');
				if (eq < 0) {
					continue;
				}
				// Keys are case-insensitive, and the number follows "file" or "title": "File2"
				// becomes 2. "NumberOfEntries" and the "[playlist]" line are ignored, and "file"
				// with no number fails to parse and is skipped.
				String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
				String value = line.substring(eq + 1).trim();
				try {
					if (key.startsWith("file")) {
						// A repeated number keeps the last value.
						files.put(Integer.parseInt(key.substring(4)), value);
					} else if (key.startsWith("title")) {
						titles.put(Integer.parseInt(key.substring(5)), value);
					}
				} catch (NumberFormatException e) {
					// not a numbered entry
				}
			}
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			// TreeMap iterates numerically, so File2 comes before File10; each title is looked up
			// by its file's number.
			for (Map.Entry<Integer, String> file : files.entrySet()) {
				tracks.add(track(entry, file.getValue(), titles.get(file.getKey())));
			}
			return tracks;
		}

		// The <enclosure url="..."> of each RSS <item>, with the item's title.
		static List<AudioItem> parseFeed(AudioItem entry, String text) {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(text));
				boolean inItem = false;
				String title = null;
				String url = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// Each <item> resets title and url, so a channel-level <title> is never
						// used. An item without an enclosure url adds no track.
						if ("item".equals(name)) {
							inItem = true;
							title = null;
							url = null;
						} else if (inItem && "title".equals(name)) {
							// nextText moves the parser to the title's end tag. If the title holds
							// child elements it throws, and the catch keeps the tracks found so
							// far.
							title = parser.nextText().trim();
						} else if (inItem && "enclosure".equals(name)) {
							url = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						if (url != null && !url.isEmpty()) {
							tracks.add(track(entry, url, title));
						}
						inItem = false;
					}
				}
			} catch (XmlPullParserException e) {
				// keep the items read before the error
			} catch (IOException e) {
				// keep the items read before the error
			}
			return tracks;
		}

		/**
		 * The items are copied, so later adds to the builder do not change the built playlist.
		 * position starts at -1, sequence at null and playbackState at Stopped.
		 */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.activityClassName = activityClassName;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.timestamp = timestamp;
			return playlist;
		}

		/**
		 * CANCELLED is set under the lock before disconnecting, so add's loop and expand see it;
		 * disconnecting can end a blocked download early, and expand then returns null.
		 */
		void cancel() {
			synchronized (this) {
				state = State.CANCELLED;
			}
			URLConnection c = connection;
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).disconnect();
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	// Saves a playlist to, and loads it from, a JSON file in the app's private storage.
	static class PlaylistStore {
		enum LoadState {
			PENDING, RUNNING, DONE, ERROR, CANCELLED
		}

		/**
		 * load rejects files whose version is lower than this; higher versions are read.
		 */
		private static final int VERSION = 2;

		volatile LoadState state = LoadState.PENDING;
		long timestamp;
		private String json = null;
		private Playlist playlist = null;

		PlaylistStore() {
		}

		/**
		 * The JSON is built here, so later changes to the playlist are not saved. If a
		 * JSONException occurs, json stays null, the state becomes ERROR and save throws.
		 */
		PlaylistStore(Playlist playlist) {
			timestamp = playlist.timestamp;
			try {
				json = toJson(playlist).toString();
			} catch (JSONException e) {
				state = LoadState.ERROR;
			}
		}

		/**
		 * Returns without a playlist if state is CANCELLED before or between reads. state is
		 * package-visible and volatile, so another thread can set it.
		 */
		void load(Context context, String fileName) throws IOException {
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.RUNNING;
			InputStream in = null;
			try {
				in = context.openFileInput(fileName);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
					out.write(buffer, 0, n);
				}
				if (state == LoadState.CANCELLED) {
					return;
				}
				JSONObject o = new JSONObject(out.toString("UTF-8"));
				if (o.getInt("version") < VERSION) {
					throw new IOException("Playlist file version " + o.getInt("version") + " is not supported");
				}
				timestamp = o.getLong("timestamp");
				playlist = fromJson(o);
				state = LoadState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.ERROR;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		void save(Context context, String fileName) throws IOException {
			if (json == null) {
				throw new IOException("No playlist to save");
			}
			state = LoadState.RUNNING;
			OutputStream out = null;
			try {
				// MODE_PRIVATE without append replaces any earlier file of that name.
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write(json.getBytes("UTF-8"));
				state = LoadState.DONE;
			} catch (IOException e) {
				state = LoadState.ERROR;
				throw e;
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		/**
		 * Returns the playlist read by load, or null until a load has completed.
		 */
		Playlist createPlaylist(Context context) {
			return playlist;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean hasError() {
			return state == LoadState.ERROR;
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		/**
		 * sequence is left out when null; position is written as it stands, -1 included.
		 */
		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("version", VERSION);
			o.put("timestamp", playlist.timestamp);
			o.put("id", playlist.id);
			o.put("activityClassName", playlist.activityClassName);
			o.put("folder", playlist.folder);
			o.put("shuffleMode", playlist.shuffleMode.name());
			o.put("source", playlist.source.name());
			o.put("repeatMode", playlist.repeatMode.name());
			o.put("position", playlist.position);
			if (playlist.sequence != null) {
				o.put("sequence", new JSONArray(playlist.sequence));
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject i = new JSONObject();
				i.put("uri", item.uri);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("trackType", item.trackType.name());
				i.put("artist", item.artist);
				i.put("album", item.album);
				i.put("year", item.year);
				items.put(i);
			}
			o.put("items", items);
			return o;
		}

		/**
		 * Missing title, description, artist, album and year become "" through optString. position
		 * is kept only if it is valid for the loaded items, otherwise -1. sequence is kept only if
		 * its length matches the items, otherwise it stays null and order() reshuffles in SHUFFLE
		 * mode.
		 */
		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.timestamp = o.getLong("timestamp");
			playlist.id = o.optString("id", null);
			playlist.activityClassName = o.optString("activityClassName", null);
			playlist.folder = o.optString("folder", "");
			playlist.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			playlist.source = PlaylistSource.valueOf(o.getString("source"));
			playlist.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			JSONArray items = o.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				JSONObject i = items.getJSONObject(n);
				playlist.items.add(new AudioItem(i.getString("uri"), i.optString("title"), i.optString("description"),
						AudioItem.TrackType.valueOf(i.getString("trackType")), i.optString("artist"),
						i.optString("album"), i.optString("year")));
			}
			playlist.position = playlist.isValidIndex(o.optInt("position", -1)) ? o.optInt("position", -1) : -1;
			JSONArray sequence = o.optJSONArray("sequence");
			if (sequence != null && sequence.length() == playlist.items.size()) {
				playlist.sequence = new ArrayList<Integer>();
				for (int n = 0; n < sequence.length(); n++) {
					playlist.sequence.add(sequence.getInt(n));
				}
			}
			return playlist;
		}
	}
}
