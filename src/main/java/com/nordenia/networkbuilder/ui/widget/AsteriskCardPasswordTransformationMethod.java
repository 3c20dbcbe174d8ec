package com.nordenia.networkbuilder.ui.widget;

/**
 * Shows a card number as asterisks but for its last four digits.
 */
public class AsteriskCardPasswordTransformationMethod extends AsteriskPasswordTransformationMethod {

	public AsteriskCardPasswordTransformationMethod() {
		super(true, 4);
	}
}
