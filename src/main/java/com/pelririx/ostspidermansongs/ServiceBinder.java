/*
 * Hands a local service to bound clients through a weak reference, which returns null once the
 * service is collected.
 */
package com.pelririx.ostspidermansongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind; the client reads the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
