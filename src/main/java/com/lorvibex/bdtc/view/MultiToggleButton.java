/*
 * A view that holds a list of toggle buttons, measures them side by side and paints each onto its
 * own canvas. Its size is the sum of the buttons' measured widths by the tallest measured height,
 * so an empty list measures 0 by 0. Every constructor calls reset, so the list starts empty and
 * nothing is selected.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups multiple toggle buttons together in one view, measured side by side.
 */
public class MultiToggleButton extends View {

    public MultiToggleButton(final Context context) {
        super(context);
        reset();
    }

    public MultiToggleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public MultiToggleButton(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        reset();
    }

    private void reset() {
        buttons.clear();
        // -1 means no button is selected.
        selectedIndex = -1;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        for (final ToggleButton button : buttons) {
            // Buttons are drawn in list order directly on this canvas; no translation is applied
            // here.
            button.draw(canvas);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
        final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        for (final ToggleButton button : buttons) {
            // forceLayout marks each button to be laid out again on the next layout pass.
            button.forceLayout();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {

        int combinedWidth = 0;
        int maxHeight = 0;
        for (final ToggleButton button : buttons) {
            // Every button receives this view's own specs unchanged, so each is measured as if it
            // had all the offered space.
            button.measure(widthMeasureSpec, heightMeasureSpec);
            combinedWidth += button.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, button.getMeasuredHeight());
        }

        setMeasuredDimension(combinedWidth, maxHeight);
    }

    private List<ToggleButton> buttons = new ArrayList<ToggleButton>();
    private int selectedIndex = -1;
}
