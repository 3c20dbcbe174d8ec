package com.nordenia.stencil.lib.ui.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utils {

	public static void hideKeyboard(View view) {
		if (view != null) {
			((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(View view) {
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * @return the whole days from the first date to the second, negative when the second is
	 *         earlier.
	 */
	public static long daysBetween(Date from, Date to) {
		return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}
}
