package com.mivorio.dev710560.app838249;

// Lets another thread stop a cache map load or save between entries.
public interface CacheTask {
	void cancel();

	boolean isCancelled();
}
