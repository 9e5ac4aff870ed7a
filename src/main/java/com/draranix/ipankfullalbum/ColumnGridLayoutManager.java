/*
 * Grid layout manager that may use more columns than requested once its RecyclerView is laid out
 * on a large screen. When attached, it keeps a weak reference to the view and computes a span
 * count; if the view has no width yet, a one-shot global layout listener repeats the computation
 * after layout. It picks the count whose column width, the view width divided by the count, comes
 * closest to the screen width divided by the requested count. The requested count stays in the
 * spanCount field, while computed counts go straight to the superclass.
 */
package com.draranix.ipankfullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * Weak, so the manager does not keep a detached view alive; empty while detached, which makes
     * computeSpanCount return the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>( null );

    protected int spanCount;


    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;


        public SpanCountUpdater( RecyclerView rv )
        {
            recyclerView = rv;
        }


        @Override
        @SuppressWarnings( "deprecation" )

        public final void onGlobalLayout()
        {
            // The listener removes itself first so it acts only on the first layout; before Jelly
            // Bean the removal method has the older name.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener( this );
            }
            else
            {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener( this );
            }

            // Calls the superclass setter directly so the widened count does not overwrite the
            // requested count held in spanCount.
            ColumnGridLayoutManager.super
                    .setSpanCount( computeSpanCount(spanCount) );
        }

    }


    public ColumnGridLayoutManager( Context context, int spanCount )
    {
        // GridLayoutManager's constructor calls setSpanCount, so the override below stores the
        // requested count in the field.
        super( context, spanCount );
    }


    protected final int computeSpanCount( int initialSpanCount )
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if ( recyclerView == null )
        {
            return initialSpanCount;
        }

        if ( recyclerView.getWidth() == 0 )
        {
            // Recycler view hasn't been laid out yet, so set up a listener to
            // defer update of span count until it has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater( recyclerView ) );

            return initialSpanCount;
        }

        Context context = recyclerView.getContext();

        if ( DisplayUtils.isLargeScreen( context ) )
        {
            final int   recyclerViewWidth   = recyclerView.getWidth();
            // initialSpanCount must be positive, since it divides the screen width.
            final int   requiredWidth       = DisplayUtils.getScreenWidth(
                    context ) / initialSpanCount;

            int spanCount = initialSpanCount;
            int difference = Integer.MAX_VALUE;

            // Tries the requested count and up to eight larger ones, stopping once the difference
            // grows. Example: a screen width of 800 and a request of 2 give 400; with a 1200-wide
            // view, 2 columns differ by 200, 3 by 0 and 4 by 100, so the loop stops and returns 3.
            for ( int n = 0; n < 9; n++ )
            {
                final int   currentSpanCount        = initialSpanCount + n;
                final int   actualWidth             = recyclerViewWidth /
                        currentSpanCount;
                final int   currentDifference       = Math.abs( actualWidth -
                        requiredWidth );

                // Equal differences neither replace the choice nor stop the loop.
                if ( currentDifference < difference )
                {
                    spanCount = currentSpanCount;
                    difference = currentDifference;
                }
                else if( currentDifference > difference )
                {
                    break;
                }
            }

            return spanCount;
        }

        // When the screen is not large, the requested count is used unchanged.
        return initialSpanCount;
    }


    @Override
    public void onAttachedToWindow( RecyclerView recyclerView )
    {
        super.onAttachedToWindow( recyclerView );

        recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputed from the requested count on each attach, so an earlier widened count is not
        // widened again.
        super.setSpanCount( computeSpanCount( spanCount ) );
    }


    @Override
    public void onDetachedFromWindow( RecyclerView recyclerView,
                                      RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( recyclerView, recycler );

        recyclerViewRef = new WeakReference<>( null );
    }


    @Override
    public void setSpanCount( int spanCount )
    {
        super.setSpanCount( spanCount );
        // The requested count is kept here because the deferred updater and onAttachedToWindow
        // recompute from this field; the widened counts they apply bypass it.
        this.spanCount = spanCount;
    }

}
