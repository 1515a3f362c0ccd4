/*
 * A fixed-size image view that paints one bitmap at its padding offset and sizes itself to that
 * bitmap plus a fixed padding. Measuring returns the content size capped by the parent's size in
 * both EXACTLY and AT_MOST modes, and the plain content size when the mode is unspecified.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageView extends android.widget.ImageView {

    public ImageView(final Context context, final int defStyleRes,
            final Bitmap bitmap) {
        super(context, null, 0, defStyleRes);

        this.bitmap = bitmap;

        // fix the view bounds to the bitmap size plus padding
        setPadding(0, 5, 10, 10);
        // With padding of 0 left, 5 top, 10 right and 10 bottom, a 64x48 bitmap gives a content
        // size of 74 by 63.
        contentWidth = bitmap.getWidth() + getPaddingLeft() + getPaddingRight();
        contentHeight = bitmap.getHeight() + getPaddingTop()
                + getPaddingBottom();
        // Equal minimum and maximum pin the view to the content size.
        setMinimumWidth(contentWidth);
        setMinimumHeight(contentHeight);
        setMaxWidth(contentWidth);
        setMaxHeight(contentHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int sx = getPaddingLeft();
        final int sy = getPaddingTop();

        // The clip keeps drawing inside the bitmap's rectangle and out of the padding.
        canvas.clipRect(sx, sy, bitmap.getWidth() + sx, bitmap.getHeight() + sy);

        canvas.drawBitmap(bitmap, sx, sy, null);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int measuredWidth = contentWidth;
        // EXACTLY is treated like AT_MOST, so the size never exceeds the content. An exact 100
        // still yields 74, and an AT_MOST of 50 yields 50.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = Math.min(widthSize, measuredWidth);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(measuredWidth, widthSize);
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int measuredHeight = contentHeight;
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = Math.min(heightSize, measuredHeight);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(measuredHeight, heightSize);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private final Bitmap bitmap;
    private final int contentWidth;
    private final int contentHeight;

}
