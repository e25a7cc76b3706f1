/*
 * Wraps the service instance, so a client that binds in the same process can cast the binder and
 * call the service directly.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, giving the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
