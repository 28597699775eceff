package com.mivorio.dev710560.app838249;

// One entry of the cache map: an immutable record, replaced whole on each change.
public final class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * One instance shared by every empty() call; its final fields cannot change.
	 */
	private static final CacheItem EMPTY = new CacheItem(0, CacheState.NONE, false, "");

	public final int progress;
	public final CacheState state;
	public final boolean cached;
	public final String fileName;

	/**
	 * Callers build a new item for each change instead of editing one.
	 */
	CacheItem(int progress, CacheState state, boolean cached, String fileName) {
		this.progress = progress;
		this.state = state;
		this.cached = cached;
		this.fileName = fileName;
	}

	static CacheItem empty() {
		return EMPTY;
	}
}
