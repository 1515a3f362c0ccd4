package com.lorvibex.bdtc.hints;

/**
 * One text of a hint page: a string resource and its place on the page.
 */
public final class HintText {
	
	private Align align = Align.TOP;
	private int text;
	
	public final void setAlign(Align align) {
		this.align = align;
	}
	
	public final void setText(int stringResId) {
		this.text = stringResId;
	}
	
	final Align getAlign() {
		return align;
	}
	
	final int getText() {
		return text;
	}
}
