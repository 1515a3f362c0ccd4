package com.att.widgets.lib.zoom;

import android.graphics.Bitmap;

/**
 * A bitmap that ZoomView draws centred on a point of its image, in image pixels.
 */
public final class Marker {
	public int x;
	public int y;
	public Bitmap bitmap;
}
