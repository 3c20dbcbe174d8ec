package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;

/**
 * The page viewer's cache of decoded catalog pages.
 */
public class CacheManager {

	private static final String PREFERENCES = "gallery_cache";
	private static final String REMOVE_OLD_FILES = "remove_old_files";

	/**
	 * Marks the cache so that the page viewer drops the files it cached in an earlier run.
	 */
	public static void setRemoveOldFilesFlag(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(REMOVE_OLD_FILES, true).commit();
	}
}
