/*
 * Checks under Robolectric that ColumnGridLayoutManager raises its span count to fit a wide list,
 * but only on a large screen. wideList attaches the manager either after or before the main looper
 * has laid the list out, and spanCount reads the count back, so the tests cover both orders and
 * also a detach and reattach.
 */
package com.draranix.ipankfullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
public class ColumnGridLayoutManagerTest
{
    // A 1600 px wide list on a 1200 px screen, asked for 3 columns (target width 400 px)
    private RecyclerView wideList(boolean layOutFirst)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        if (layOutFirst)
        {
            // Idling the main looper runs the pending layout pass, so the list already has its
            // 1600 px width when the layout manager is set.
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        return list;
    }

    private int spanCount(RecyclerView list)
    {
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    public void largeScreenWidensSpanCountToTargetColumnWidth()
    {
        // 1600 px over the 400 px target width gives 4 columns, one more than the 3 requested.
        assertEquals(4, spanCount(wideList(true)));
    }

    @Test
    public void spanCountIsSetOnceAListAttachedBeforeLayoutIsLaidOut()
    {
        RecyclerView list = wideList(false);
        // No layout pass has run yet, so the requested 3 still holds; the widened count can only
        // arrive during the later layout.
        assertEquals(3, spanCount(list));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spanCount(list));
    }

    @Test
    public void listAttachedAgainKeepsTheWidenedSpanCount()
    {
        RecyclerView list = wideList(true);
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the list detaches and reattaches it; the count of 4 found before
        // must not fall back to 3.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, spanCount(list));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsRequestedSpanCount()
    {
        // Same 1600 px list, but the normal size qualifier keeps the requested 3.
        assertEquals(3, spanCount(wideList(true)));
    }
}
