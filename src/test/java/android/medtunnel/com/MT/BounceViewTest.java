/*
 * Checks that a BounceView at xhdpi density stops a large upward overscroll at a fixed limit, and
 * that it accepts a cursor-backed list adapter.
 */
package android.medtunnel.com.MT;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(MtTestRunner.class)
public class BounceViewTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void capsVerticalOverscrollAndTakesACursorAdapter() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        BounceView v = new BounceView(a);
        v.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // Asks for 1000 pixels of upward overscroll during a touch; the view is expected to stop
        // at -400.
        v.overScrollBy(0, -1000, 0, 0, 0, 0, 0, 0, true);
        assertEquals(-400, v.getScrollY());

        MatrixCursor c = new MatrixCursor(new String[] {"_id", "name"});
        c.addRow(new Object[] {1, "Ann"});
        // A cursor with one row should give an adapter count of one.
        v.setListAdapter(new SimpleCursorAdapter(a, android.R.layout.simple_list_item_1, c,
                new String[] {"name"}, new int[] {android.R.id.text1}, 0));
        assertEquals(1, v.getAdapter().getCount());
    }
}
