/*
 * Static UI helpers for opening a URL in another app, marking every match of a query in a text
 * with a background color, and taking a string's first word.
 */
package android.medtunnel.com.MT.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class UIUtils {

    /**
     * Launch a URL in an external app.
     */
    public static void launchExternalBrowser(WeakReference<Activity> activityWeakRef, String url) {
        // Does nothing if the activity behind the weak reference has already been released.
        Activity activity = activityWeakRef.get();
        if (null != activity) {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            activity.startActivity(intent);
        }
    }

    /**
     * Highlights text within a string.
     */
    public static CharSequence highlightText(String query, String text, int htmlColor) {
        if (TextUtils.isEmpty(query)) {
            return text;
        }

        // Both strings are lowered with Locale.US, so matching ignores case, while the spans are
        // set on the original text.
        query = query.toLowerCase(Locale.US);
        String textLower = text.toLowerCase(Locale.US);

        int start = textLower.indexOf(query);
        if (start < 0) {
            return text;
        }

        Spannable spannable = new SpannableString(text);
        while (start >= 0) {
            int spanStart = Math.min(start, text.length());
            // Clamped to the text's length in case the lowered copy is longer. Each search resumes
            // at the previous end, so matches never overlap: "aa" in "aaa" marks only 0 to 2.
            int spanEnd = Math.min(start + query.length(), text.length());

            BackgroundColorSpan bgSpan = new BackgroundColorSpan(htmlColor);
            spannable.setSpan(bgSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = textLower.indexOf(query, spanEnd);
        }

        return spannable;
    }

    public static String getFirstWord(String str) {
        // "hello world" gives "hello", a string without a space comes back whole, and a leading
        // space gives an empty string.
        if (str.indexOf(' ') > -1) {
            return str.substring(0, str.indexOf(' '));
        } else {
            return str;
        }
    }
}
