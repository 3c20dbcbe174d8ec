package com.nordenia.stencil.lib.ui.util;

import android.content.Context;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;

/**
 * Errors that the central server reported (codes 500 to 599), as opposed to the Mobile Library's
 * own.
 */
public class LeapErrorUtil {

	public static boolean isErrorFromLeapCentral(LeapException exception) {
		return exception.code >= 500 && exception.code < 600;
	}

	public static String getErrorFromLeapCentral(Context context, LeapException exception) {
		return context.getString(R.string.stencil__leapcentralerror) + " " + exception.description;
	}
}
