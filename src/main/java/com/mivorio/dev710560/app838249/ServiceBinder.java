/*
 * Gives bound clients their service through a weak reference, which does not keep the service from
 * being collected.
 */
package com.mivorio.dev710560.app838249;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
