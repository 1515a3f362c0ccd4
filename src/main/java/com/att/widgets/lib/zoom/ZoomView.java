/*
 * Draws a bitmap resource zoomed and panned inside an ImageView and pans it with a finger drag.
 * setImage decodes the bitmap and creates a ZoomState centred at 0.5, 0.5 with zoom 1, and
 * setZoomX turns a zoom level into a factor on that state. Each onDraw clamps the pan so the
 * visible window stays within the image, maps that window to a trimmed source rectangle, draws it
 * and then draws the markers over it. onTouchEvent turns drag distance into pan changes and
 * requests a redraw.
 */
package com.att.widgets.lib.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Vector;

public class ZoomView extends ImageView {
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap bitmap;
	private Rect sourceRect = new Rect();
	private Rect destRect = new Rect();
	private ZoomState zoomState;
	private float zoomLevel = 0.f;
	private float lastTouchX;
	private float lastTouchY;
	private float aspectRatio;
	/**
	 * onDraw casts each element to Marker and reads its x, y and bitmap fields.
	 */
	private Vector markers;

	public ZoomView(Context context) {
		super(context);
	}

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Image aspect divided by view aspect, so it needs both sizes and is recomputed from setImage
	 * and onSizeChanged; a 200x100 bitmap in a 100x100 view gives 2, making getScaleX return the
	 * zoom and getScaleY half of it.
	 */
	private void updateAspectRatio() {
		if (bitmap != null) {
			aspectRatio = ((float) bitmap.getWidth() / bitmap.getHeight()) / ((float) getWidth() / getHeight());
		}
	}

	public static float getZoomStep() {
		return 0.05f;
	}

	private float getZoomFactor() {
		// Level 0 gives factor 1, and level 20 gives 1 + 20 * 0.05 = 2.
		return (1.f + (zoomLevel * getZoomStep()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null && zoomState != null) {
			// The bitmap width cancels, leaving S = scaleX * view width, the displayed image
			// width, so the allowed pan runs from 0.5 - (S - W) / 2S to 0.5 + (S - W) / 2S; with W
			// 100 and scaleX 2, S is 200 and the range is 0.25 to 0.75.
			float minX = 0.5f - ((zoomState.getScaleX(aspectRatio) * (float) getWidth() / bitmap.getWidth() * bitmap.getWidth() - getWidth()) / (2.f * (zoomState
					.getScaleX(aspectRatio) * (float) getWidth() / bitmap.getWidth() * bitmap.getWidth())));
			float maxX = ((zoomState.getScaleX(aspectRatio) * (float) getWidth() / bitmap.getWidth() * bitmap.getWidth() - getWidth()) / (2.f * (zoomState.getScaleX(aspectRatio) * (float) getWidth()
					/ bitmap.getWidth() * bitmap.getWidth())) + 0.5f);
			// An image narrower than the view gives minX above 0.5, so the pan is reset to centre
			// the image instead of being clamped.
			if (minX > 0.5f || maxX < 0.5f) {
				zoomState.setPanX(.5f);
			} else {
				if (zoomState.getPanX() < minX) {
					zoomState.setPanX(minX);
				} else if (zoomState.getPanX() > maxX) {
					zoomState.setPanX(maxX);
				}
			}

			float minY = 0.5f - ((zoomState.getScaleY(aspectRatio) * (float) getHeight() / bitmap.getHeight() * bitmap.getHeight() - getHeight()) / (2.f * (zoomState
					.getScaleY(aspectRatio) * (float) getHeight() / bitmap.getHeight() * bitmap.getHeight())));
			float maxY = ((zoomState.getScaleY(aspectRatio) * (float) getHeight() / bitmap.getHeight() * bitmap.getHeight() - getHeight()) / (2.f * (zoomState.getScaleY(aspectRatio) * (float) getHeight()
					/ bitmap.getHeight() * bitmap.getHeight())) + 0.5f);
			if (minY > 0.5f || maxY < 0.5f) {
				zoomState.setPanY(0.5f);
			} else {
				if (zoomState.getPanY() < minY) {
					zoomState.setPanY(minY);
				} else if (zoomState.getPanY() > maxY) {
					zoomState.setPanY(maxY);
				}
			}

			int displayWidth = getWidth();
			int displayHeight = getHeight();

			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			float panX = zoomState.getPanX();
			float panY = zoomState.getPanY();
			float zoomFactorX = zoomState.getScaleX(aspectRatio) * displayWidth / bitmapWidth;
			float zoomFactorY = zoomState.getScaleY(aspectRatio) * displayHeight / bitmapHeight;

			// The source window is centred on the pan point and is the view size divided by the
			// factor: a 400-pixel-wide bitmap with factor 0.5 in a 100-pixel view at pan 0.5 gives
			// left 100 and right 300.
			sourceRect.left = (int) (bitmapWidth * panX - displayWidth / (zoomFactorX * 2f));
			sourceRect.top = (int) (bitmapHeight * panY - displayHeight / (zoomFactorY * 2f));
			sourceRect.right = (int) (sourceRect.left + displayWidth / zoomFactorX);
			sourceRect.bottom = (int) (sourceRect.top + displayHeight / zoomFactorY);

			destRect.left = 0;
			destRect.top = 0;
			destRect.right = displayWidth;
			destRect.bottom = displayHeight;

			// Where the window runs past the bitmap, the overhang is cut from the source and the
			// destination moves in by the same amount in screen pixels, so the image keeps its
			// scale; a left of -50 at factor 2 moves destRect.left to 100.
			if (sourceRect.left < 0) {
				destRect.left += -sourceRect.left * zoomFactorX;
				sourceRect.left = 0;
			}

			if (sourceRect.right > bitmapWidth) {
				destRect.right -= (sourceRect.right - bitmapWidth) * zoomFactorX;
				sourceRect.right = bitmapWidth;
			}

			if (sourceRect.top < 0) {
				destRect.top += -sourceRect.top * zoomFactorY;
				sourceRect.top = 0;
			}

			if (sourceRect.bottom > bitmapHeight) {
				destRect.bottom -= (sourceRect.bottom - bitmapHeight) * zoomFactorY;
				sourceRect.bottom = bitmapHeight;
			}

			canvas.drawBitmap(bitmap, sourceRect, destRect, paint);

			System.out.println("ZOOM X: " + zoomFactorX + " ZOOM Y: " + zoomFactorY + " panx: " + panX + " pany: " + panY);
			System.out.println("surce w: " + (sourceRect.right - sourceRect.left) + " h: " + (sourceRect.bottom - sourceRect.top));

			// Draw markers
			if (markers != null) {
				float displayBitmapWidth = bitmapWidth * zoomFactorX;
				float displayBitmapHeight = bitmapHeight * zoomFactorY;
				float halfDisplayWidth = displayWidth / 2f;
				float halfDisplayHeight = displayHeight / 2f;

				for (int i = 0; i < markers.size(); i++) {
					Marker currentMarker = (Marker) markers.get(i);
					float bitmapPercentageX = ((float) currentMarker.x / bitmapWidth);
					float bitmapPercentageY = ((float) currentMarker.y / bitmapHeight);
					// The marker's offset from the bitmap centre in screen pixels, shifted to the
					// view centre and by the pan, minus half the marker image so that the image is
					// centred on its point.
					float markerX = (bitmapPercentageX - .5f) * displayBitmapWidth + halfDisplayWidth + (.5f - panX) * displayBitmapWidth - currentMarker.bitmap
							.getWidth() / 2;
					float markerY = (bitmapPercentageY - .5f) * displayBitmapHeight + halfDisplayHeight + (.5f - panY) * displayBitmapHeight - currentMarker.bitmap
							.getHeight() / 2;
					if (markerX >= 0 - currentMarker.bitmap.getWidth() && markerY >= 0 - currentMarker.bitmap.getHeight() && markerX <= displayWidth && markerY <= displayHeight) {
						canvas.drawBitmap(currentMarker.bitmap, markerX, markerY, null);
					}
				}

			}
		}
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		updateAspectRatio();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null || zoomState == null) {
			return true;
		}

		int action = event.getAction();

		// Touch points are scaled into bitmap units with zoomLevel's factor, not with the
		// ZoomState scales.
		float touchXOnBitmap = (event.getX() / getZoomFactor()) * ((float) bitmap.getWidth() / getWidth());
		float touchYOnBitmap = (event.getY() / getZoomFactor()) * ((float) bitmap.getHeight() / getHeight());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = touchXOnBitmap;
			lastTouchY = touchYOnBitmap;
			break;
		case MotionEvent.ACTION_MOVE:
			// The change is divided by the view size to give a pan fraction and then subtracted,
			// so the image follows the finger; ZoomState ignores a resulting pan outside 0 to 1.
			float deltaX = (touchXOnBitmap - lastTouchX) / this.getWidth();
			float deltaY = (touchYOnBitmap - lastTouchY) / this.getHeight();

			zoomState.setPanX(zoomState.getPanX() - deltaX);
			zoomState.setPanY(zoomState.getPanY() - deltaY);

			this.invalidate();

			lastTouchX = touchXOnBitmap;
			lastTouchY = touchYOnBitmap;
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	public void setImage(int resId) {
		// zoomLevel is kept, so touch mapping uses the previous level until setZoomX runs again.
		zoomState = new ZoomState();
		zoomState.setPanX(0.5f);
		zoomState.setPanY(0.5f);
		zoomState.setZoom(1f);
		bitmap = BitmapFactory.decodeResource(getResources(), resId);
		updateAspectRatio();
	}

	public void setZoomX(float zoom) {
		if (bitmap != null) {
			zoomLevel = zoom;
			zoomState.setZoom(getZoomFactor());
			this.invalidate();
		}
	}

}
