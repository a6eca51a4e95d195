package com.lormerel.najah;

import android.os.Binder;

/**
 * The Binder that a service gives its bound clients, through which they reach the service.
 * @param <T> The service class
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Clients get the service object itself, which only works for clients in the service's own
     * process.
     */
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    /**
     * @return The service this binder was made for
     */
    public final T getService() {
        return service;
    }
}
