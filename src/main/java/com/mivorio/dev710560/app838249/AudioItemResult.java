/*
 * Holds the listener counts, bitrate and title of one server status in final fields set once by
 * the constructor. streamTitle is reachable only through getStreamTitle.
 */
package com.mivorio.dev710560.app838249;

// A SHOUTcast server's status line (/7.html). empty() is the one shared "no status" value.
final class AudioItemResult {
	/**
	 * All counts are zero and the title is empty.
	 */
	private static final AudioItemResult EMPTY = new AudioItemResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamTitle;

	AudioItemResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static AudioItemResult empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
