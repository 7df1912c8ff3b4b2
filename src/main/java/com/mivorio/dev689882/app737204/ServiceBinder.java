/*
 * Holds the service only through a weak reference, so a client that keeps the binder does not keep
 * the service alive, and get() may return null.
 */
package com.mivorio.dev689882.app737204;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: it leads them to the service itself. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
