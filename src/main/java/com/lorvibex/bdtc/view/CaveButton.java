/*
 * An image button that, when enabled and given a cave name, overlays the name in its middle and a
 * centered row of progress icons near its bottom edge. The row has one icon per entry of the
 * completion array, showing a completed or not-completed picture for each entry. Both icon bitmaps
 * are decoded on the first draw that needs them and kept in static fields, so every button shares
 * them. Measurement ignores the parent's constraints and sizes the button to its drawable plus
 * padding.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;

import com.lorvibex.bdtc.R;

import java.util.Arrays;

public class CaveButton extends ImageButton {

    public CaveButton(final Context context) {
        super(context);
    }

    public CaveButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CaveButton(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Disabled buttons, or buttons without a name, show only the image. Whenever a name is
        // set, the completion array must be set too, because its length is read below.
        if (caveName != null && isEnabled()) {
            final Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(8F, 0, 0, Color.BLACK);
            paint.setTextSize(40F);
            paint.setTextAlign(Align.CENTER);

            // The baseline sits at the vertical middle, so the glyphs appear slightly above
            // center.
            canvas.drawText(caveName, getWidth() / 2, getHeight() / 2, paint);

            int iconCount = caveCompleted.length;
            int nextX;

            if (completedIcon == null) {
                completedIcon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.difficulty_completed);
            }
            final Bitmap completed = completedIcon;

            if (incompleteIcon == null) {
                incompleteIcon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.difficulty_not_completed);
            }
            final Bitmap incomplete = incompleteIcon;

            // Every slot uses the completed icon's width, so both icons are taken to be equally
            // wide. For a 300-px button with three 32-px icons the row starts at (300 - 96) / 2 =
            // 102.
            nextX = (getWidth() - iconCount * completed.getWidth()) / 2;

            // Places the row just above the bottom padding, so the padding leaves room under the
            // icons.
            final int progressY = getHeight() - getPaddingBottom()
                    - completed.getHeight();

            for (final boolean difficultyCompleted : this.caveCompleted) {
                canvas.drawBitmap(difficultyCompleted ? completed : incomplete,
                        nextX, progressY, null);
                nextX += completed.getWidth();
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final Drawable drawable = getDrawable();

        // getDrawable must not be null. The spec arguments are unused, so the button always takes
        // its drawable's intrinsic size plus padding, even when that exceeds what the parent
        // offers.
        final int measuredWidth = drawable.getIntrinsicWidth() + getPaddingLeft()
                + getPaddingRight();
        final int measuredHeight = drawable.getIntrinsicHeight()
                + getPaddingTop() + getPaddingBottom();
        Log.d("BDTC", "cave button measured dimensions: " + measuredWidth + "x"
                + measuredHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);

        // Recording the same size as the minimum keeps later measure passes from shrinking the
        // button below its image.
        setMinimumWidth(measuredWidth);
        setMinimumHeight(measuredHeight);
    }

    public void setCaveCompleted(final boolean[] caveCompleted) {
        this.caveCompleted = caveCompleted;
    }

    public void setCaveName(final String caveName) {
        this.caveName = caveName;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CaveButton(").append("caveName=").append(caveName)
                .append(", caveCompleted=").append(
                        caveCompleted == null ? null : Arrays
                                .toString(caveCompleted)).append(")");
        return builder.toString();
    }

    private boolean[] caveCompleted;
    private String caveName;

    /**
     * Decoded once from resources and shared across all instances for the life of the class.
     */
    private static Bitmap completedIcon;
    private static Bitmap incompleteIcon;

}
