package com.lorvibex.bdtc.hints;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.controller.Logic;
import com.lorvibex.bdtc.model.ControlType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One hint page: its texts, and the control types it is written for (none given: all of them).
 * While the page is up the game stands still; Logic draws the page's layers and the page fills
 * the hint view.
 */
public final class HintCatalog {
	
	// the cave behind a page is darkened to this colour
	private static final int DIM_COLOR = 0x60000000;
	
	private final List<HintText> texts = new ArrayList<HintText>();
	private final Set<ControlType> controls = EnumSet.noneOf(ControlType.class);
	
	public final void addText(HintText text) {
		texts.add(text);
	}
	
	final void addControl(ControlType control) {
		controls.add(control);
	}
	
	public final boolean supportsControl(ControlType control) {
		return controls.isEmpty() || controls.contains(control);
	}
	
	/**
	 * Layer 0 is the cave (drawn under the zoom), layer 1 the HUD on top of it. Only the cave is
	 * darkened, so the counters a page speaks of stay bright.
	 */
	public final void draw(Canvas canvas, Logic logic, int layer) {
		if (0 == layer) {
			// the tiles leave a clip set and the zoom scales the canvas: both are put aside to
			// darken the whole view
			canvas.save();
			canvas.setMatrix(null);
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
			canvas.drawColor(DIM_COLOR);
			canvas.restore();
		}
	}
	
	/**
	 * Fills the hint view with the page's texts and shows it; runs on the UI thread.
	 */
	public final void show(Resources resources) {
		final LinearLayout page = (LinearLayout) BDTC.instance.findViewById(R.id.hintPage);
		page.removeAllViews();
		for (Align align : Align.values()) {
			for (HintText text : texts) {
				if (align == text.getAlign()) {
					TextView view = new TextView(page.getContext());
					view.setText(resources.getText(text.getText()));
					view.setTextColor(0xFFFFFFFF);
					page.addView(view);
				}
			}
		}
		page.setVisibility(View.VISIBLE);
	}
}
