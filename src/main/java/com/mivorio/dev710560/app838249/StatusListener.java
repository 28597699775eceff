/*
 * Receives a cache key with its new state when that state changes.
 */
package com.mivorio.dev710560.app838249;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
