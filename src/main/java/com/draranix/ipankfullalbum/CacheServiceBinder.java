package com.draranix.ipankfullalbum;

import android.os.Binder;

/**
 * Binder that hands bound clients the service that returned it.
 */
public class CacheServiceBinder<T> extends Binder
{
    private final T service;


    public CacheServiceBinder( T service )
    {
        this.service = service;
    }


    public T getService()
    {
        // Only clients in the same process receive this object itself, so only they can call the
        // service through it.
        return service;
    }
}
