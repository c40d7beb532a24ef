/*
 * Holds one service instance, fixed at construction, so that a client in the same process that
 * binds can call its methods directly.
 */
package com.vallalor.nowmusicunited;

import android.os.Binder;

// What a service's onBind returns: a client in the app's process takes the service from it.
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
