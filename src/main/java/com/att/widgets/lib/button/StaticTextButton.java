package com.att.widgets.lib.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A push button with a fixed text, drawn in one of two looks.
 */
public class StaticTextButton extends Button
{
    public StaticTextButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * @param type 2 for a dark button (the wheel dialogs give it white text), any other for a light one
     */
    public void setType(int type)
    {
        setBackgroundColor(type == 2 ? 0xFF303030 : 0xFFE0E0E0);
    }
}
