package com.jaldanix.storynonet;

import android.os.Binder;

/**
 * Hands a bound client the service itself, within the app's process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Works only within the same process; the object itself is returned, not a proxy.
     */
    public T getService() {
        return service;
    }
}
