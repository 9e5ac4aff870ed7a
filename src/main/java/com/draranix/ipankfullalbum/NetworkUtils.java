package com.draranix.ipankfullalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, through the application context that the audio cache hands it when it starts.
 */
final class NetworkUtils
{
    /**
     * Null until the audio cache sets it, and until then isConnected always answers false.
     */
    static Context context;


    private NetworkUtils()
    {
    }


    // True when the device has a connected network

    @SuppressWarnings( "deprecation" )
    static boolean isConnected()
    {
        // A missing connectivity service also counts as not connected.
        ConnectivityManager manager = ( context != null ) ?
                (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) :
                null;
        NetworkInfo network = ( manager != null ) ? manager.getActiveNetworkInfo() : null;

        return ( network != null ) && network.isConnected();
    }
}
