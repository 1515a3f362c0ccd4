package com.att.widgets.lib.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of ImageToggleButton segments of which one is checked. A tap on a segment checks it and
 * then calls the listener given to setOnClickListener; taps elsewhere on the row do not.
 */
public class SegmentedTextToggleButton extends LinearLayout
{
    // index of the checked segment, -1 when none is
    private int selectedIndex = -1;
    // listener called after a segment was tapped
    private OnClickListener clickListener;

    private final OnClickListener segmentListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            setSelectedIndex(indexOfChild(v));
            if (clickListener != null)
            {
                clickListener.onClick(SegmentedTextToggleButton.this);
            }
        }
    };

    public SegmentedTextToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child)
    {
        super.onViewAdded(child);
        child.setOnClickListener(segmentListener);
    }

    /**
     * @return the index of the checked segment, -1 if none is checked
     */
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Checks the segment at index and unchecks the others. An index with no segment is ignored.
     */
    public void setSelectedIndex(int index)
    {
        if (index < 0 || index >= getChildCount())
        {
            return;
        }
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++)
        {
            ((ImageToggleButton)getChildAt(i)).setChecked(i == index);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).setEnabled(enabled);
        }
    }
}
