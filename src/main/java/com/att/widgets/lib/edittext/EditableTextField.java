/*
 * Builds a compound field by inflating a layout into this RelativeLayout and keeping its label,
 * text box and clear button. The attribute constructors read label, text and enabled from XML
 * first, while the one-argument constructor inflates at once. The clear button empties the text
 * through onClick. The setters forward to the child views, so they need initViews to have run.
 */
package com.att.widgets.lib.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.widgets.lib.R;

/**
 * A label joined with an EditText and a clear button. Disabled mode
 * hides the clear button and prevents editing the EditText.
 */
public class EditableTextField extends RelativeLayout implements View.OnClickListener {
	/**
	 * Starting enabled state, applied once in initViews; the parameter of setEnabled shadows this
	 * field, so later calls leave it unchanged.
	 */
	private boolean enabled = true;
	private String label;
	private String text;
	private TextView labelView;
	private EditText editText;
	private ImageButton clearButton;
	/**
	 * Set by setEnabled(false) so that a later setEnabled(true) makes the clear button visible
	 * again only when it was hidden.
	 */
	private boolean clearButtonHidden;
	private ViewGroup rootView;

	public EditableTextField(Context context) {
		super(context);
		// Here label and text are still null and enabled is true when initViews applies them.
		initViews(context);
	}

	/**
	 * Both attribute constructors reach initViews through readAttributes, so label, text and
	 * enabled are read before the views use them.
	 */
	public EditableTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public EditableTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added as the only child, so findViewById on this view then
		// finds the layout's children.
		rootView = (ViewGroup) inflater.inflate(R.layout.editable_text_field, null);
		addView(rootView);
		labelView = (TextView) findViewById(R.id.label);
		editText = (EditText) findViewById(R.id.edit_text);
		clearButton = (ImageButton) findViewById(R.id.clear_button);

		labelView.setText(label);
		editText.setText(text);
		editText.setEnabled(enabled);
		editText.setMaxLines(4);
		clearButton.setOnClickListener(this);
		clearButtonHidden = false;
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EditableTextField);

		label = a.getString(R.styleable.EditableTextField_label);
		text = a.getString(R.styleable.EditableTextField_text);
		enabled = a.getBoolean(R.styleable.EditableTextField_enabled, true);
		a.recycle();

		// getString returns null for an absent attribute; empty strings let an XML field with no
		// label or text start blank.
		if (text == null) {
			text = "";
		}
		if (label == null) {
			label = "";
		}

		initViews(context);
	}

	@Override
	public void onClick(View v) {
		editText.setText("");
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the children change, since super is not called: false hides the clear button and
		// disables the text box and label, and true restores both.
		if (enabled) {
			if (clearButtonHidden) {
				clearButton.setVisibility(View.VISIBLE);
				clearButtonHidden = false;
			}
		} else {
			clearButton.setVisibility(View.GONE);
			clearButtonHidden = true;
		}
		editText.setEnabled(enabled);
		labelView.setEnabled(enabled);
	}

	@Override
	public void setFocusable(boolean focusable) {
		editText.setFocusable(focusable);
		labelView.setFocusable(focusable);
		clearButton.setFocusable(focusable);
	}

	public void setLabelText(String text) {
		labelView.setText(text);
	}

	public void setMaxLines(int lines) {
		editText.setMaxLines(lines);
	}

	public void setText(String text) {
		editText.setText(text);
	}

}
