/*
 * Trims the value, then sets the required message when it is empty or the invalid message when it
 * fails the pattern.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * A required email address: a local part, "@" and a domain with a dot.
 */
public class EmailValidator implements PopupEditText.PopupEditValidator {

	private final String messageRequired;
	private final String messageInvalid;

	public EmailValidator(Resources resources, int resIdRequired, int resIdInvalid) {
		this.messageRequired = resources.getString(resIdRequired);
		this.messageInvalid = resources.getString(resIdInvalid);
	}

	@Override
	public boolean validate(PopupEditText popupEditText, String value) {
		String email = value.trim();
		if (email.length() == 0) {
			popupEditText.setError(messageRequired);
			return false;
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			popupEditText.setError(messageInvalid);
			return false;
		}
		return true;
	}
}
