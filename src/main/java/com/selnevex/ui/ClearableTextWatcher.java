/*
 * Keeps a clear button in step with a text field: hidden and unclickable from construction, then
 * shown and clickable while the text is non-empty, and hidden again once it empties.
 */
package com.selnevex.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

/**
 * Shows the clear button of a search box while it holds text.
 */
public class ClearableTextWatcher implements TextWatcher {

	private final ImageButton clearButton;

	public ClearableTextWatcher(ImageButton clearButton) {
		this.clearButton = clearButton;
		show(false);
	}

	private void show(boolean hasText) {
		if (clearButton != null) {
			clearButton.setClickable(hasText);
			// INVISIBLE keeps the button's space in the layout, so the field beside it does not
			// shift when the button hides.
			clearButton.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		show(s != null && s.length() > 0);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
