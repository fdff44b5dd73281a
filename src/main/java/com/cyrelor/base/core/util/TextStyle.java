/*
 * Both methods wrap the text in a new SpannableString with one span across its whole length: bold
 * style for titles, and the sans-serif family for body text.
 */
package com.cyrelor.base.core.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

/** Dialog text in the app's faces: titles bold, body text sans-serif. */
public final class TextStyle {

    private TextStyle() {
    }

    public static CharSequence forTitle(CharSequence text) {
        return span(text, new StyleSpan(Typeface.BOLD));
    }

    public static CharSequence forBody(CharSequence text) {
        return span(text, new TypefaceSpan("sans-serif"));
    }

    private static CharSequence span(CharSequence text, Object what) {
        SpannableString s = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE means text later inserted at either edge does not take the style.
        s.setSpan(what, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
