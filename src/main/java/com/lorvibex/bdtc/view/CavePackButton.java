/*
 * An image button for a cave pack that draws a locked badge in its bottom-right corner while a
 * pack is set, the button is enabled and the pack is not purchased. The badge is built once. The
 * resource is decoded and copied into a mutable ARGB_8888 bitmap, and the buy string is written
 * onto it rotated, with the font shrunk until the text fits the badge width. The result is kept in
 * a static field and reused by every instance. setCavePack stores the pack and leaves the button
 * enabled but unfocusable.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.cavepacks.ItemSource;

public class CavePackButton extends ImageButton {

    public CavePackButton(final Context context) {
        super(context);
    }

    public CavePackButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CavePackButton(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Purchase state is queried on every draw, so the badge disappears on the first redraw
        // after a purchase.
        if (cavePack != null && isEnabled()
                && !cavePack.isPurchased(BDTC.instance)) {
            final Resources res = getResources();
            if (lockedBitmap == null) {
                // load the bitmap and copy it as ARGB_8888 so that it is
                // mutable and we can write on it
                final Bitmap bmp = BitmapFactory.decodeResource(res,
                        R.drawable.cavepack_locked);
                lockedBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);

                // compute the center in x and y
                final int drawX = lockedBitmap.getWidth() / 2;
                final int drawY = lockedBitmap.getHeight() / 2;

                // compute the font size
                final String str = res.getString(R.string.iap_buy);
                final Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setAntiAlias(true);

                Rect textRect = new Rect();
                int fontSize = 40;
                final int fontSizeMin = 8;
                // Each pass measures at the current size, and the loop ends once the text is
                // narrower than the badge. The paint keeps the last size set, not the decremented
                // variable: if 36 fits, 36 is set and measured, fontSize drops to 35, the loop
                // exits and the paint stays at 36. If nothing fits, the pass at 7 reaches the
                // break, so 7 is the smallest size used.
                do {
                    paint.setTextSize(fontSize);
                    paint.getTextBounds(str, 0, str.length(), textRect);
                    if (fontSize < fontSizeMin) {
                        break;
                    }
                    fontSize--;
                } while (textRect.width() >= lockedBitmap.getWidth());

                // bitmap is copied so we can create a canvas over it
                final Canvas lockedBitmapCanvas = new Canvas(lockedBitmap);

                // Rotating the canvas 15 degrees about the badge center before drawText tilts the
                // text around that center.
                lockedBitmapCanvas.rotate(15, drawX, drawY);

                // A baseline at the center would leave the glyphs above it. Adding a third of the
                // text height pulls them down to sit near the vertical middle.
                lockedBitmapCanvas.drawText(str, drawX, drawY
                        + textRect.height() / 3, paint);
            }
            final Bitmap bmp = lockedBitmap;
            // The badge is not scaled; its own size sets its position, flush with the right and
            // bottom edges.
            canvas.drawBitmap(bmp, getWidth() - bmp.getWidth(), getHeight()
                    - bmp.getHeight(), null);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final Drawable drawable = getDrawable();

        // Unlike CaveButton, padding is not added, so the button is exactly its drawable's
        // intrinsic size and the parent's specs are ignored.
        final int measuredWidth = drawable.getIntrinsicWidth();
        final int measuredHeight = drawable.getIntrinsicHeight();
        setMeasuredDimension(measuredWidth, measuredHeight);

        setMinimumWidth(measuredWidth);
        setMinimumHeight(measuredHeight);
    }

    public void setCavePack(final ItemSource cavePack) {
        this.cavePack = cavePack;

        final String text = AppConfig.placeholderString;
        // Enabling here is required for onDraw to show the badge.
        setEnabled(true);

        // do not allow the button to have focus (no highlighting)
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    private ItemSource cavePack;

    /**
     * Built from the resources of the first button that draws it, and never rebuilt afterward.
     */
    private static Bitmap lockedBitmap;

}
