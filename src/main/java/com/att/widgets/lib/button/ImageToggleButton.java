package com.att.widgets.lib.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * One segment of a SegmentedTextToggleButton: a label with a checked and an unchecked look.
 * Checking changes only the colours, never the label.
 */
public class ImageToggleButton extends TextView implements Checkable
{
    // checked: light face, dark text; unchecked: dark face, light text
    private static final int CHECKED_FACE = 0xFFFFC040, UNCHECKED_FACE = 0xFF404040, EDGE = 0xFF808080;

    private final GradientDrawable face = new GradientDrawable();
    private boolean checked;

    public ImageToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        int pad = (int)(8 * getResources().getDisplayMetrics().density);
        setPadding(2 * pad, pad, 2 * pad, pad);
        setGravity(Gravity.CENTER);
        setClickable(true);
        face.setStroke(1, EDGE);
        setBackground(face);
        setChecked(false);
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        face.setColor(checked ? CHECKED_FACE : UNCHECKED_FACE);
        setTextColor(checked ? Color.BLACK : Color.WHITE);
    }

    public void toggle()
    {
        setChecked(!checked);
    }

    /**
     * A disabled segment is drawn faded.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
