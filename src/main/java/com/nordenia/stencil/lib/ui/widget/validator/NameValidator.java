/*
 * Trims the value, then sets the required message when it is empty or the invalid message when it
 * holds any other character.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * A required name of letters, spaces, dots, apostrophes and hyphens.
 */
public class NameValidator implements PopupEditText.PopupEditValidator {

	private final String messageRequired;
	private final String messageInvalid;

	public NameValidator(Resources resources, int resIdRequired, int resIdInvalid) {
		this.messageRequired = resources.getString(resIdRequired);
		this.messageInvalid = resources.getString(resIdInvalid);
	}

	@Override
	public boolean validate(PopupEditText popupEditText, String value) {
		String name = value.trim();
		if (name.length() == 0) {
			popupEditText.setError(messageRequired);
			return false;
		}
		// \p{L} accepts letters of any script, accented ones included; a single digit, as in R2,
		// fails.
		if (!name.matches("[\\p{L} .'-]+")) {
			popupEditText.setError(messageInvalid);
			return false;
		}
		return true;
	}
}
