/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive,
 * and serviceRef.get() can return null.
 */
package com.Daltalin.hatimiraqi2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
