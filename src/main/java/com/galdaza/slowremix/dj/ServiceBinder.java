/*
 * Holds a service behind a weak reference, which clients of a local bind read to reach it.
 */
package com.galdaza.slowremix.dj;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage collected, so callers must check the
     * result.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
