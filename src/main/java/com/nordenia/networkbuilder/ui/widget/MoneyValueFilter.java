/*
 * Checks each edit against the whole text it would leave, after the digit listener has dropped
 * everything but digits and one decimal point.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Key listener for amounts of money: digits and one decimal point, with at most two decimals.
 */
public class MoneyValueFilter extends DigitsKeyListener {

	private static final int DECIMALS = 2;

	public MoneyValueFilter() {
		super(false, true);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
		CharSequence inserted = filtered != null ? filtered : source.subSequence(start, end);
		String result = dest.subSequence(0, dstart).toString() + inserted + dest.subSequence(dend, dest.length());
		int point = result.indexOf('.');
		if (point >= 0 && result.length() - point - 1 > DECIMALS) {
			// Refuses the edit by putting back the text it would replace: "12.34" with "5" typed
			// at the end gives three decimals, so the field keeps "12.34".
			return dest.subSequence(dstart, dend);
		}
		return filtered;
	}
}
