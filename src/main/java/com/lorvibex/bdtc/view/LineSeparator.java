/*
 * A horizontal divider that draws two adjacent one-pixel lines in two colors at the top padding,
 * spanning from the left padding to the right padding. Its height is the padding plus those two
 * rows unless the parent fixes it exactly.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineSeparator extends View {

    public LineSeparator(final Context context) {
        super(context);
    }

    public LineSeparator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LineSeparator(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int y = getPaddingTop();
        paint.setColor(0xFFFF9000);
        canvas.drawLine(getPaddingLeft(), y, getWidth()
                - getPaddingRight(), y, paint);

        // The second line sits one row below the first, so the two read as a single two-pixel
        // band.
        int y2 = y + 1;
        paint.setColor(0xFFCC3300);
        canvas.drawLine(getPaddingLeft(), y2, getWidth()
                - getPaddingRight(), y2, paint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int width;

        // An EXACTLY width is raised to at least 1024, so an exact 800 measures 1024. AT_MOST
        // takes the parent's limit, and UNSPECIFIED reports Integer.MAX_VALUE.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = Math.max(widthSize, 1024);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(Integer.MAX_VALUE, widthSize);
        } else {
            width = Integer.MAX_VALUE;
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int height;

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // Two rows of lines plus padding; with top and bottom padding of 4 this is 10, then
            // capped by an AT_MOST limit.
            height = getPaddingTop() + 2 + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Reused across draws; its color is set before each line.
     */
    private final Paint paint = new Paint();

}
