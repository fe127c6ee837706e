/*
 * Lets a bound client reach its service while the service itself can still be garbage-collected.
 */
package com.lantevel.ilir7band;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities that bind a local service; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
