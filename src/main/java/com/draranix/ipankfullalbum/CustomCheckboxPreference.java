/*
 * Checkbox preference whose title may wrap over several lines instead of staying on one.
 */
package com.draranix.ipankfullalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference( Context context )
    {
        super( context );
    }


    public CustomCheckboxPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }


    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }


    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }


    /**
     * Final, so subclasses keep the title wrapping.
     */
    @Override

    public final void onBindViewHolder( PreferenceViewHolder holder )
    {
        super.onBindViewHolder( holder );
        // Runs after the superclass has bound the row so its single-line setting is replaced; a
        // layout without android.R.id.title is left as it is.
        TextView textView = (TextView)holder.findViewById( android.R.id.title );

        if( textView != null )
        {
            textView.setSingleLine( false );
        }
    }

}
