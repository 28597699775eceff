/*
 * Checks Playlist's ordering and feed expansion with no service involved. The shuffle test walks a
 * playlist with next(MANUAL) from index -1 to record its visit order. It compares that order
 * across walks and copies it to a second playlist with takeShuffleOrderFrom. The expansion test
 * writes M3U, PLS and RSS text to temporary files and builds a playlist from their file URIs. It
 * then checks each resulting item's URI, title and type in order.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Tracks named trackN.ogg, all ASSET, with empty titles and descriptions.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] empty = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".ogg";
			empty[i] = "";
			types[i] = "ASSET";
		}
		return new Playlist.PlaylistBuilder("id", "id").addTracks(files, empty, empty, types).build();
	}

	// The item indexes in the order MANUAL advancing visits them, from the start.
	private static List<Integer> order(Playlist playlist) {
		List<Integer> order = new ArrayList<>();
		// Starting from -1 makes the first next land on the first item of the order.
		playlist.setCurrentIndex(-1);
		for (int i = 0; i < playlist.size(); i++) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			order.add(playlist.getCurrentIndex());
		}
		return order;
	}

	@Test
	public void shuffleOrderIsKeptAndTakenOverByTakeShuffleOrderFrom() {
		Playlist shown = playlist(20);
		shown.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shown.shuffle();
		List<Integer> shuffled = order(shown);
		assertEquals(shuffled, order(shown));
		// Twenty distinct indexes show the walk visits each item once.
		assertEquals(20, new java.util.HashSet<>(shuffled).size());

		Playlist service = playlist(20);
		service.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The second playlist is set to SHUFFLE but never shuffled; taking the order returns true
		// and gives it the same walk.
		assertTrue(service.takeShuffleOrderFrom(shown));
		assertEquals(shuffled, order(service));
		// previous() walks the same order backwards and wraps from the first to the last
		service.setCurrentIndex(shuffled.get(1));
		service.previous();
		assertEquals((int) shuffled.get(0), service.getCurrentIndex());
		service.previous();
		assertEquals((int) shuffled.get(19), service.getCurrentIndex());

		// Taking the order fails for a source of a different size, 19 against 20, and for a fresh,
		// unshuffled source.
		assertFalse(playlist(19).takeShuffleOrderFrom(shown));
		assertFalse(playlist(20).takeShuffleOrderFrom(playlist(20)));
	}

	/**
	 * Writes the text as UTF-8 to a temporary file whose name ends with name, deleted when the JVM
	 * exits. It returns the file: URI so the file can stand as a track URI.
	 */
	private static String write(String name, String text) throws Exception {
		File file = File.createTempFile("feed", name);
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.toURI().toString();
	}

	@Test
	public void expandsM3uPlsAndRssAndKeepsAnEntryThatYieldsNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The Audio370743 arrays hold an expandable entry, and the Audio370748 arrays hold none.
		assertTrue(Playlist.isExpandable(app, R.array.Audio370743_track_types, R.array.Audio370743_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio370748_track_types, R.array.Audio370748_track_files));
		// an AUDIO_URL named .m3u is expanded too, an ASSET never
		String m3u = write(".m3u", "#EXTM3U\r\n#EXTINF:120,First\r\nhttp://example.invalid/a.mp3\r\n# comment\r\nb.mp3\r\n");
		// File2 comes before File1 in the text, yet the items come out as s1 then s2. Title1 names
		// s1, while s2 keeps the entry title "Radio".
		String pls = write(".pls", "[playlist]\nNumberOfEntries=2\nFile2=http://example.invalid/s2\nTitle1=Main\nFile1=http://example.invalid/s1\nLength1=-1\n");
		// The item without an enclosure is dropped, and the others keep document order, Ep 2
		// before Ep 1.
		String rss = write(".xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>Ep 2</title><enclosure url=\"http://example.invalid/ep2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>No audio</title></item>"
				+ "<item><title>Ep 1</title><enclosure url=\"http://example.invalid/ep1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>");
		// An RSS feed with no items yields nothing, so its PLAYLIST_URL entry stays in the
		// playlist as it is.
		String noItems = write(".xml", "<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>");
		Playlist p = new Playlist.PlaylistBuilder("id", "id").addTracks(
				new String[] {m3u, pls, rss, noItems, "a.m3u"},
				new String[] {"M3U", "Radio", "Podcast", "Nothing", "Asset"},
				new String[] {"", "", "", "", ""},
				new String[] {"AUDIO_URL", "STREAM_URL", "PLAYLIST_URL", "PLAYLIST_URL", "ASSET"}).build();

		// Five entries become eight items: the M3U gives two, with the comment skipped and b.mp3
		// resolved against the temp file's directory. The PLS and the RSS give two each, and the
		// empty feed and the asset stay one each.
		String[] uris = {"http://example.invalid/a.mp3", new File(new java.net.URI(m3u)).getParentFile().toURI() + "b.mp3",
				"http://example.invalid/s1", "http://example.invalid/s2",
				"http://example.invalid/ep2.mp3", "http://example.invalid/ep1.mp3", noItems, "a.m3u"};
		// The untitled b.mp3 takes the entry title "M3U".
		String[] titles = {"First", "M3U", "Main", "Radio", "Ep 2", "Ep 1", "Nothing", "Asset"};
		AudioItem.TrackType[] types = {AudioItem.TrackType.AUDIO_URL, AudioItem.TrackType.AUDIO_URL,
				AudioItem.TrackType.STREAM_URL, AudioItem.TrackType.STREAM_URL, AudioItem.TrackType.AUDIO_URL,
				AudioItem.TrackType.AUDIO_URL, AudioItem.TrackType.PLAYLIST_URL, AudioItem.TrackType.ASSET};
		assertEquals(uris.length, p.size());
		for (int i = 0; i < uris.length; i++) {
			assertEquals(uris[i], p.getUri(i));
			assertEquals(titles[i], p.getItem(i).title);
			assertEquals(types[i], p.getItem(i).trackType);
		}
	}
}
