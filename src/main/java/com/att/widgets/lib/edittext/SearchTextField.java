/*
 * Wraps an inflated search layout with a text box, a clear button and a search button inside this
 * RelativeLayout. Every constructor runs initViews, which looks up the three children that all
 * later methods use. Click listeners set on this view go to the search button and key listeners go
 * to the text box, not to the layout itself.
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

public class SearchTextField extends RelativeLayout {

	private EditText editText;
	private ImageButton clearButton;
	private ImageButton searchButton;
	/**
	 * Reads editText only when clicked, which is after initViews has assigned it.
	 */
	private OnClickListener clearListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			editText.setText("");
		}
	};

	public SearchTextField(Context context) {
		super(context);
		initViews(context);
	}

	public SearchTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SearchTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.search_text_field, null));
		editText = (EditText) findViewById(R.id.edit_text);
		clearButton = (ImageButton) findViewById(R.id.clear_button);
		clearButton.setOnClickListener(clearListener);
		searchButton = (ImageButton) findViewById(R.id.search_button);
	}

	@Override
	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		clearButton.setEnabled(enabled);
		searchButton.setEnabled(enabled);
	}

	@Override
	public void setFocusable(boolean focusable) {
		// Also sets the buttons' enabled state, so setFocusable(false) disables both buttons even
		// after setEnabled(true); the text box keeps its own enabled state.
		editText.setFocusable(focusable);
		clearButton.setFocusable(focusable);
		clearButton.setEnabled(focusable);
		searchButton.setFocusable(focusable);
		searchButton.setEnabled(focusable);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		searchButton.setOnClickListener(l);
	}

	@Override
	public void setOnKeyListener(OnKeyListener l) {
		editText.setOnKeyListener(l);
	}

	public void setText(String text) {
		editText.setText(text);
	}
}
