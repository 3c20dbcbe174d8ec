/*
 * Helpers that turn a decimal string into two-decimal integer and fraction parts, test or compare
 * those parts, and turn the gap between two millisecond timestamps into a localized "time ago"
 * string. isPositive and equals expect arrays shaped by getDecimalNumberParts, so callers split
 * first and then test.
 */
package com.nordenia.stencil.lib.ui.util;

import android.content.res.Resources;

import com.nordenia.stencil.lib.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberUtils 
{

	/**
	 * Example: "3,456" becomes "3.456", formats to "3.46" and splits to ["3","46"]. An input with
	 * both comma and dot, such as "1,234.5", becomes "1.234.5" and Double.parseDouble throws
	 * NumberFormatException.
	 */
	public static String[] getDecimalNumberParts(String decimalString) {
		
		decimalString = decimalString.replace(",", ".");
		
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		// Forcing '.' as separator keeps the split below working whatever the default locale's
		// decimal symbol is.
		symbols.setDecimalSeparator('.');
		DecimalFormat  df = new DecimalFormat ("0.00", symbols);
		
		return df.format(Double.parseDouble(decimalString)).split("\\.");
	}

	/**
	 * Expects parts from getDecimalNumberParts. ["0","00"] is not positive, nor is ["-0","50"].
	 */
	public static boolean isPositive(String[] numberParts) {
		return !numberParts[0].startsWith("-") && (Integer.valueOf(numberParts[0]) > 0 || Integer.valueOf(numberParts[1]) > 0);
	}
	
	
	public static boolean equals(String[] numberParts1, String[] numberParts2) {
		// Parts are compared as ints, so "05" and "5" count as equal.
		int digitnum1 = Integer.valueOf(numberParts1[0]);
		int digitNum2 = Integer.valueOf(numberParts2[0]);
		int decimalNum1 = Integer.valueOf(numberParts1[1]);
		int decimalNum2 = Integer.valueOf(numberParts2[1]);
		
		return (digitnum1 == digitNum2 && decimalNum1 == decimalNum2);	
		
	}

	/**
	 * Picks the largest unit whose count stays under its limit. Example: 90,000 ms gives 90
	 * seconds, not under 60, then 1 minute, so the minutes string with 1. 10 days reaches the
	 * weeks string with 1, and 45 days reaches the months string with 45/30 = 1.
	 */
	public static String timeAgo(Resources res, long millisUpdate, long millisNow) {

		long t = (millisNow - millisUpdate);
		long tsecs = (t/1000);
		long tminu = (t/60000);
		long thrs = (t/3600000);
		long tdays = (t/(3600000*24));
		long tweeks = t/(3600000*24*7);

		final String ago;

		if(tsecs < 60)
		{
			// A later update time gives a negative gap, shown as zero seconds.
			if(tsecs < 0) tsecs = 0;
			ago = res.getString(R.string.stencil__timeago_seconds_ago, tsecs);
		}
		else if(tminu < 60)
		{
			ago = res.getString(R.string.stencil__timeago_minutes_ago, tminu);
		}
		else if(thrs < 24)
		{
			ago = res.getString(R.string.stencil__timeago_hours_ago, thrs);
		}
		else if(tdays < 7)
		{
			ago = res.getString(R.string.stencil__timeago_days_ago, tdays);
		}
		else if( tdays < 30)
		{
			ago = res.getString(R.string.stencil__timeago_weeks_ago, tweeks);
		}
		else
		{
			ago = res.getString(R.string.stencil__timeago_months_ago, tdays/30);
		}

		return ago;
	}

} //@end NumberUtils
