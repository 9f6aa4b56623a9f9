/*
 * A client that receives this binder in the same process can cast it and call getService to reach
 * the service object directly.
 */
package com.dalredor.mp3btsfullalbum;

import android.os.Binder;

// Hands a bound client the service itself, within the app's process
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
