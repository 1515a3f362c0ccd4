/*
 * An EditText that, from each constructor, sets a fixed background drawable and caps itself at
 * four lines; the setEnabled and setFocusable overrides only pass through to EditText.
 */
package com.att.widgets.lib.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.att.widgets.lib.R;

public class ExpandingTextField extends EditText {

	public ExpandingTextField(Context context) {
		super(context);
		initView();
	}

	public ExpandingTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ExpandingTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		setBackgroundResource(R.drawable.expanding_text_field_background);
		// Callers can change the four-line cap afterwards with setMaxLines.
		setMaxLines(4);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
	}
}
