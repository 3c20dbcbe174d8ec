package com.nordenia.networkbuilder.util;

import android.content.Context;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;

import java.util.Locale;

public class Utils {

	/**
	 * @return the signed-in member's id (the profile's subscriberId), or null when nobody is
	 *         signed in
	 */
	public static String getCurrentMemberId(Context context, MobileLibraryManager mobileLibraryManager) {
		Profile profile;
		try {
			profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		} catch (LeapException e) {
			throw new IllegalStateException(e.description, e);
		}
		return profile == null ? null : profile.subscriberId;
	}

	/**
	 * @return the number with exactly the given decimals, a dot and no grouping (so that
	 *         Double.parseDouble reads it back): 1234.5 with 2 gives "1234.50"
	 */
	public static String formatNumber(double number, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", number);
	}

	/**
	 * @return the amount typed in a money field, a comma read as the decimal point; 0 while it
	 *         holds no number yet (nothing, or only the point)
	 */
	public static double parseAmount(CharSequence typed) {
		String number = typed.toString().replace(",", ".");
		return number.length() > 0 && !number.equals(".") ? Double.parseDouble(number) : 0;
	}
}
