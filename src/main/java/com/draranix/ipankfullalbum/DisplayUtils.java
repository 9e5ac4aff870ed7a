package com.draranix.ipankfullalbum;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout managers need.
 */
final class DisplayUtils
{
    private DisplayUtils()
    {
    }


    // True when the screen layout size is large or extra large

    static boolean isLargeScreen( Context context )
    {
        int size = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        // Sizes rise from small to extra large, so one comparison covers both; an undefined size
        // counts as neither.
        return ( size >= Configuration.SCREENLAYOUT_SIZE_LARGE );
    }


    // The display's width in pixels

    static int getScreenWidth( Context context )
    {
        // The width in the current orientation, which changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
