/*
 * Turns what an activity shows into newline-separated text by a depth-first walk of its view tree.
 * If the latest dialog is still showing, a "[dialog]" line and the dialog's own text follow. The
 * tests match substrings and whole strings of this output.
 */
package com.talnotia.neerus;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** What a screen shows a person: its texts and buttons, in view order, and the latest dialog. */
public final class ScreenText {

    private ScreenText() {
    }

    public static String of(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so isShowing decides whether its text is
        // added.
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view drops its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty EditText contributes its hint. Any other TextView contributes its text, and
            // empty text is dropped by the next check.
            CharSequence text = tv.getText().length() > 0 || !(view instanceof EditText) ? tv.getText() : tv.getHint();
            // Buttons are wrapped in brackets, so a Continue button becomes "[Continue]".
            if (text != null && text.length() > 0)
                out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
