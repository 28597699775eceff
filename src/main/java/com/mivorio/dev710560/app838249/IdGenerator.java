package com.mivorio.dev710560.app838249;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents: a different one on each call, so that no earlier PendingIntent is reused.
final class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int next() {
		// Atomic, so concurrent callers each get a different id.
		return nextId.getAndIncrement();
	}
}
