package com.selnevex.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageButton;

/**
 * Shows the clear button of a search box while it holds text. FILL (area C)
 */
public class ClearableTextWatcher implements TextWatcher {

	public ClearableTextWatcher(ImageButton clearButton) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
