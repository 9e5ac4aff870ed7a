/*
 * Stand-in for com.android.support:preference-v7's PreferenceViewHolder, which no registry serves:
 * it holds a bound preference's view and finds the views inside it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder
{
    private final View itemView;


    PreferenceViewHolder( View itemView )
    {
        this.itemView = itemView;
    }


    /**
     * Uncached, unlike the support library's holder.
     */
    public View findViewById( int id )
    {
        return itemView.findViewById( id );
    }
}
