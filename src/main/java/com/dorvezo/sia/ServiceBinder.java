package com.dorvezo.sia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. It holds the service only weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceRef.get() is then null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null on every use, as the service may already be gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
