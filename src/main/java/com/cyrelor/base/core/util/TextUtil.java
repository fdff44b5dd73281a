/*
 * Wraps text in a new SpannableString set entirely in the sans-serif-condensed face. The text
 * passed in is not changed.
 */
package com.cyrelor.base.core.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

/** Text in the app's menu face. */
public final class TextUtil {

    private TextUtil() {
    }

    public static CharSequence format(CharSequence text) {
        SpannableString s = new SpannableString(text);
        // The span runs from 0 to the full length, so an empty text gets a zero-length span.
        s.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
