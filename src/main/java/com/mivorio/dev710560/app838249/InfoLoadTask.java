package com.mivorio.dev710560.app838249;

// A running track info lookup, which the screens cancel when its dialog goes away.
interface InfoLoadTask {
	/**
	 * Same signature as AsyncTask.cancel, which LocalMetadataTask inherits.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
