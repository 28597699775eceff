package com.mivorio.dev710560.app838249;

public final class CancelSignal implements CacheTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
