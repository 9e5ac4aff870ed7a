/*
 * Checks that CustomCheckboxPreference lets a long title wrap over several lines once its view is
 * built and bound in a Robolectric activity.
 */
package com.draranix.ipankfullalbum;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
    @Test
    @SuppressWarnings("deprecation")
    public void boundPreferenceTitleWraps()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line to show in full");

        // The deprecated getView with a null convertView builds a fresh view and binds the title
        // into it, which is why deprecation warnings are suppressed.
        View view = preference.getView(null, new FrameLayout(activity));

        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
