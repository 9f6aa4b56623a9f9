/*
 * Checks the span count ColumnGridLayoutManager settles on after layout. A RecyclerView five
 * thirds of the screen wide is laid out in a plain activity. The count is read once the main
 * looper has run that layout.
 */
package com.dalredor.mp3btsfullalbum;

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

// The grid's column count once its view is laid out
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // Lays out a grid five thirds of the screen wide, asking for three columns
    private int columnsOfWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(
                ScreenUtils.getScreenWidth(activity) * 5 / 3, ViewGroup.LayoutParams.MATCH_PARENT));
        // Layout runs on the main looper; idling it lets the manager see the view's width before
        // getSpanCount.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFitsColumnsOfScreenWidthShareToTheView() {
        // Three columns per screen width over a view 5/3 screens wide gives 3 * 5/3 = 5.
        assertEquals(5, columnsOfWideGrid());
    }

    @Test
    public void phoneKeepsTheRequestedColumns() {
        // On the default phone configuration the requested count stays, despite the extra width.
        assertEquals(3, columnsOfWideGrid());
    }
}
