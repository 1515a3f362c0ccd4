/*
 * Holds a ZoomView's zoom and its pan centre as fractions from 0 to 1 of the image; the pan
 * setters ignore values outside that range. For zoom 2 and quotient 1.5, getScaleX gives 2 and
 * getScaleY gives about 1.33.
 */
package com.att.widgets.lib.zoom;

public final class ZoomState {
	private float panX;
	private float panY;
	private float zoom;

	public final float getPanX() {
		return panX;
	}

	public final float getScaleX(float currentAspectQuotient) {
		return (Math.min(zoom, zoom * currentAspectQuotient));
	}

	public final float getPanY() {
		return panY;
	}

	public final float getScaleY(float currentAspectQuotient) {
		return (Math.min(zoom, zoom / currentAspectQuotient));
	}

	public final void setPanX(float panX) {
		if (panX != this.panX && panX >= 0.f && panX <= 1.f) {
			this.panX = panX;
		}
	}

	public final void setPanY(float panY) {
		if (panY != this.panY && panY >= 0.f && panY <= 1.f) {
			this.panY = panY;
		}
	}

	public final void setZoom(float zoom) {
		if (zoom != this.zoom) {
			this.zoom = zoom;
		}
	}
}
