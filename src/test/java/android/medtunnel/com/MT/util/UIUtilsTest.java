/*
 * Checks UIUtils text highlighting, first-word extraction and browser launch, and the Lists
 * helpers, on a Robolectric activity.
 */
package android.medtunnel.com.MT.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.medtunnel.com.MT.MtTestRunner;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.ref.WeakReference;
import java.util.List;

@RunWith(MtTestRunner.class)
public class UIUtilsTest {

    @Test
    public void highlightsFirstWordAndBrowser() {
        // Matching ignores case and every occurrence gets a span: in "AAaa b", "aa" hits 0-2 and
        // 2-4.
        Spanned s = (Spanned) UIUtils.highlightText("aa", "AAaa b", 0xff00ff00);
        BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("0-2 2-4", s.getSpanStart(spans[0]) + "-" + s.getSpanEnd(spans[0]) + " "
                + s.getSpanStart(spans[1]) + "-" + s.getSpanEnd(spans[1]));
        // For "Ann Lee" only the text before the space comes back.
        assertEquals("Ann", UIUtils.getFirstWord("Ann Lee"));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is passed behind a weak reference; the started intent is then read from its
        // shadow.
        UIUtils.launchExternalBrowser(new WeakReference<>(a), "https://example.org/p");
        Intent i = shadowOf(a).getNextStartedActivity();
        // The intent is a VIEW action whose data is the given URL.
        assertEquals(Intent.ACTION_VIEW + " https://example.org/p", i.getAction() + " " + i.getData());
    }

    @Test
    public void listsAndSparseArrayClone() {
        assertEquals(List.of("a", "b"), Lists.newArrayList("a", "b"));
        SparseArray<String> sa = new SparseArray<>();
        sa.put(7, "x");
        sa.put(3, "y");
        SparseArray<String> c = Lists.cloneSparseArray(sa);
        // The clone is a new object, not the same array.
        assertNotSame(sa, c);
        // SparseArray keeps keys sorted, so 3 comes before 7 in the clone though 7 was put first.
        assertEquals("2 3=y 7=x", c.size() + " " + c.keyAt(0) + "=" + c.valueAt(0) + " " + c.keyAt(1) + "=" + c.valueAt(1));
    }
}
