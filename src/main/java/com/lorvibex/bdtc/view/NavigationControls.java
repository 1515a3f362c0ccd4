/*
 * A base class that stores a bit set of flags and, through updateButtons, shows or hides the back
 * and forward buttons and their text labels in a given layout. setFlags only stores the value; the
 * views change only when a subclass next calls updateButtons.
 */
package com.lorvibex.bdtc.view;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lorvibex.bdtc.R;

/**
 * A base class for implementing navigation controls to be used with views and
 * ViewGroups.
 */
public abstract class NavigationControls {

    /** Shows or hides the back and forward buttons according to the flags. */
    protected final void updateButtons(final ViewGroup layout) {
        final int backVis;
        // INVISIBLE rather than GONE keeps the hidden buttons' space, so the rest of the layout
        // does not shift.
        if ((flags & FLAG_BACK) != 0) {
            backVis = View.VISIBLE;
        } else {
            backVis = View.INVISIBLE;
        }

        final int forwardVis;
        if ((flags & FLAG_FORWARD) != 0) {
            forwardVis = View.VISIBLE;
        } else {
            forwardVis = View.INVISIBLE;
        }

        // The layout must contain all four ids, because each lookup's result is used directly.
        final View forwardButton = layout.findViewById(R.id.menuButtonForward);
        forwardButton.setVisibility(forwardVis);
        layout.findViewById(R.id.textButtonForward).setVisibility(forwardVis);

        final View backButton = layout.findViewById(R.id.menuButtonBack);
        backButton.setVisibility(backVis);
        layout.findViewById(R.id.textButtonBack).setVisibility(backVis);

        Log.d("BDTC", "back button visible:    " + (backVis == View.VISIBLE));
        Log.d("BDTC", "forward button visible: " + (forwardVis == View.VISIBLE));
    }

    protected final void setFlags(final int flags) {
        this.flags = flags;
    }

    private int flags;

    /**
     * Flags combine by OR: 3 shows both buttons, 1 shows only back, and 0 hides both.
     */
    final static int FLAG_BACK = 1;
    final static int FLAG_FORWARD = 1 << 1;
}
