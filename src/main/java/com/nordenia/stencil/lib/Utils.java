/*
 * Static helper that reports whether the device screen is large or extra large, which is taken to
 * mean a tablet.
 */
package com.nordenia.stencil.lib;

import android.content.Context;
import android.content.res.Configuration;

public class Utils {
	public static boolean isTablet(Context ctx){
	    return (ctx.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
