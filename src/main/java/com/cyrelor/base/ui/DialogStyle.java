/*
 * Recolours the standard buttons of an AppCompat or platform AlertDialog with the theme's
 * colorAccent; other dialogs are left as they are.
 */
package com.cyrelor.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Button;

/** Gives a shown dialog's buttons the theme's accent colour. */
public final class DialogStyle {

    private static final int[] BUTTONS = {
            DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

    private DialogStyle() {
    }

    /**
     * Call after show: an AlertDialog creates its buttons then, and before that getButton gives
     * null, which is skipped.
     */
    public static void apply(Context context, Dialog dialog) {
        TypedValue accent = new TypedValue();
        // With no colorAccent in the theme nothing changes.
        if (!context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)) {
            return;
        }
        for (int which : BUTTONS) {
            Button button = null;
            if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
            } else if (dialog instanceof android.app.AlertDialog) {
                button = ((android.app.AlertDialog) dialog).getButton(which);
            }
            if (button != null) {
                // accent.data holds the resolved attribute's colour value.
                button.setTextColor(accent.data);
            }
        }
    }
}
