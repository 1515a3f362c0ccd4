/*
 * Inflates a simple layout holding a text box and a clear button into this RelativeLayout, with
 * this view as the button's click listener so a tap empties the text. Every constructor goes
 * through initViews, so the enable, focus and text methods can rely on both children.
 */
package com.att.widgets.lib.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.att.widgets.lib.R;

public class SimpleTextField extends RelativeLayout implements View.OnClickListener {
	private EditText editText;
	private ImageButton clearButton;

	public SimpleTextField(Context context) {
		super(context);
		initViews(context);
	}

	public SimpleTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SimpleTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.simple_text_field, null));
		editText = (EditText) findViewById(R.id.edit_text);
		clearButton = (ImageButton) findViewById(R.id.clear_button);
		clearButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		editText.setText("");
	}

	@Override
	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		clearButton.setEnabled(enabled);
	}

	@Override
	public void setFocusable(boolean focusable) {
		// Besides focus, this sets the clear button's enabled state, overriding whatever
		// setEnabled set last; the text box's enabled state is untouched.
		editText.setFocusable(focusable);
		clearButton.setFocusable(focusable);
		clearButton.setEnabled(focusable);
	}

	public void setText(String text) {
		editText.setText(text);
	}
}
