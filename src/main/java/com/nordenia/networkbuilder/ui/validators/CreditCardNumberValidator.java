/*
 * Checks a card number entered in a PopupEditText and, if it fails, sets one of two messages as
 * the field's error; both messages are read from string resources once, in the constructor.
 */
package com.nordenia.networkbuilder.ui.validators;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class CreditCardNumberValidator implements PopupEditText.PopupEditValidator {
	private String messageEmpty;
	private String messageInvalid;

	public CreditCardNumberValidator(
			final Resources resources,
			final int resIdEmptyMessage,
			final int resIdInvalidMessage
	) {
		super();
		this.messageEmpty = resources.getString(resIdEmptyMessage);
		this.messageInvalid = resources.getString(resIdInvalidMessage);
	}

	/**
	 * Checks run in order, and the first one that fails sets the error and returns false. A number
	 * of 15 or more characters from a brand not listed here passes on the checksum test alone,
	 * while a 15-digit Visa number that passes the checksum is still rejected by the length-16
	 * rule.
	 */
	@Override
	public boolean validate(final PopupEditText popupEditText, final String value) {
		boolean valid = false;
		final String cardNumber = value.trim();
		if(cardNumber.length() == 0) {
			popupEditText.setError(messageEmpty);
		}
		else if(cardNumber.length() < 15) {
			popupEditText.setError(messageInvalid);
		}
		else if(!CreditCardUtils.isValidCardNumber(cardNumber)) {
			popupEditText.setError(messageInvalid);
		}
		else if(CreditCardUtils.isAmex(cardNumber) && cardNumber.length() != 15) {
			popupEditText.setError(messageInvalid);
		}
		else if((CreditCardUtils.isVisa(cardNumber) || CreditCardUtils.isDiscover(cardNumber) || CreditCardUtils.isMaster(cardNumber)) && cardNumber.length() != 16) {
			popupEditText.setError(messageInvalid);
		} else {
			valid = true;
		}
		return valid;
	}
}
