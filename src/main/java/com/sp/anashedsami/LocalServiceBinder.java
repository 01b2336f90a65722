/*
 * Lets a client bound in the same process reach the service object itself through getService.
 */
package com.sp.anashedsami;

import android.os.Binder;

/**
 * Hands a service to the clients bound to it in the same process.
 */
public class LocalServiceBinder<S> extends Binder {
    private final S service;

    public LocalServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
