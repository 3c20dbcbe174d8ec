package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;

/**
 * Screen values the page viewer sizes itself by; {@link #initialize(Context)} reads them once.
 */
public class GalleryUtils {

	private static float sPixelDensity;

	public static void initialize(Context context) {
		sPixelDensity = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Pixels for a length in dp; 0 before initialize.
	 */
	public static int dpToPixel(int dp) {
		return Math.round(sPixelDensity * dp);
	}
}
