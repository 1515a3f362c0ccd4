package com.att.widgets.lib.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A stepped slider: a track cut into divideBy + 1 parts, with a stop at each end and divideBy
 * stops in between. setCurrent takes a stop index p and keeps current = min + p/1000 of the
 * range, so (int)(1000 * getCurrent() / (getMaxValue() - getMinValue())) gives p back when min
 * is 0. Moving the thumb to another stop calls setCurrent and then the click listener.
 */
public class SliderControl extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int divideBy;
    private float minValue;
    private float maxValue;
    private float current;
    // stop index the thumb is drawn at
    private int stop;

    public SliderControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDivideBy(int divideBy)
    {
        this.divideBy = divideBy;
        invalidate();
    }

    public void setMinValue(int minValue)
    {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
    }

    /**
     * @param p the stop index the thumb moves to
     */
    public void setCurrent(int p)
    {
        stop = p;
        current = minValue + (maxValue - minValue) * p / 1000f;
        invalidate();
    }

    /**
     * @return the current value
     */
    public float getCurrent()
    {
        return current;
    }

    /**
     * @return the minimum value
     */
    public float getMinValue()
    {
        return minValue;
    }

    /**
     * @return the maximum value
     */
    public float getMaxValue()
    {
        return maxValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        int target = Math.round((event.getX() - left()) * (divideBy + 1) / (right() - left()));
        target = Math.max(0, Math.min(divideBy + 1, target));
        if (target != stop)
        {
            setCurrent(target);
            performClick();
        }
        return true;
    }

    // ends of the track, inset by the thumb's radius
    private float left()
    {
        return getPaddingLeft() + getHeight() / 4f;
    }

    private float right()
    {
        return getWidth() - getPaddingRight() - getHeight() / 4f;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float left = left();
        float right = right();
        float y = getHeight() / 2f;
        float step = (right - left) / (divideBy + 1);
        paint.setColor(isEnabled() ? Color.WHITE : Color.GRAY);
        paint.setStrokeWidth(getHeight() / 12f);
        canvas.drawLine(left, y, right, y, paint);
        for (int i = 0; i <= divideBy + 1; i++)
        {
            canvas.drawLine(left + i * step, y - getHeight() / 6f, left + i * step, y + getHeight() / 6f, paint);
        }
        paint.setColor(0xFFFFC040);
        canvas.drawCircle(left + stop * step, y, getHeight() / 4f, paint);
    }
}
