package com.draranix.ipankfullalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDone( boolean deleted );
    }

    private final Callback callback;


    public FileDeleteTask( Callback callback )
    {
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground( String... paths )
    {
        // Only the first path is deleted; the result is false also when no file was there.
        return new File( paths[ 0 ] ).delete();
    }


    @Override
    protected void onPostExecute( Boolean deleted )
    {
        // The result comes from a background delete, but the callback runs on the main thread.
        callback.onDone( deleted );
    }
}
