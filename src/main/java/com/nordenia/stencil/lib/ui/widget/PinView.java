/*
 * A number field capped at PIN_LENGTH characters, using the password variation so the digits are
 * hidden.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The PIN entry of the login screen: four hidden digits.
 */
public class PinView extends EditText {

	public static final int PIN_LENGTH = 4;

	public PinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// The filter drops any input past PIN_LENGTH.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(PIN_LENGTH) });
	}

	public void clearPin() {
		setText("");
	}
}
