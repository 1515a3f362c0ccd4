package com.att.widgets.lib.datetime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel showing the current item of its adapter between its neighbours. A vertical drag turns
 * it one item per third of its height. A cyclic wheel wraps around at both ends.
 */
public class WheelView extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnValueChangedListener> changingListeners = new ArrayList<OnValueChangedListener>();
    private final List<OnScrollListener> scrollingListeners = new ArrayList<OnScrollListener>();
    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    // y of the last drag position that turned the wheel
    private float lastY;

    public WheelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Picks the frame art of the wheel (1 month, 2 day, 3 year, 4 hour, 5 minute, 6 am/pm). There
     * is no such art here, so every wheel is drawn with the same plain frame.
     */
    public void setImg_wheel(int img)
    {
    }

    public void setAdapter(WheelAdapter adapter)
    {
        this.adapter = adapter;
        invalidate();
    }

    public void addChangingListener(OnValueChangedListener listener)
    {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnScrollListener listener)
    {
        scrollingListeners.add(listener);
    }

    public void setCyclic(boolean cyclic)
    {
        this.cyclic = cyclic;
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Turns the wheel to index and tells the changing listeners if the item changed. Out of range,
     * a cyclic wheel wraps the index (the item count wraps to 0) and any other ignores it.
     */
    public void setCurrentItem(int index)
    {
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count <= 0)
        {
            return;
        }
        if (index < 0 || index >= count)
        {
            if (!cyclic)
            {
                return;
            }
            index = (index % count + count) % count;
        }
        if (index != currentItem)
        {
            currentItem = index;
            for (OnValueChangedListener listener : changingListeners)
            {
                listener.onValueChanged();
            }
            invalidate();
        }
    }

    private float itemHeight()
    {
        return Math.max(1, getHeight() / 3f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            for (OnScrollListener listener : scrollingListeners)
            {
                listener.onScrollStarted();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // dragging up brings the next item to the middle
            int steps = (int)((lastY - event.getY()) / itemHeight());
            if (steps != 0)
            {
                setCurrentItem(currentItem + steps);
                lastY -= steps * itemHeight();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            for (OnScrollListener listener : scrollingListeners)
            {
                listener.onScrollFinished();
            }
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.DKGRAY);
        if (adapter == null || adapter.getItemCount() <= 0)
        {
            return;
        }
        int count = adapter.getItemCount();
        float middle = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        for (int i = -1; i <= 1; i++)
        {
            int item = currentItem + i;
            if (cyclic)
            {
                item = (item % count + count) % count;
            }
            String text = adapter.getItem(item);
            if (text != null)
            {
                paint.setColor(i == 0 ? Color.WHITE : Color.GRAY);
                canvas.drawText(text, getWidth() / 2f, middle + i * itemHeight(), paint);
            }
        }
    }
}
