package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
 * Allows use of {@link android.content.ContentProvider} query and query of the
 * cursor.
 */
public interface AssetQuery {
	/**
	 * Column order here fixes the cursor indices declared below, so reordering or inserting
	 * entries means updating those constants to match.
	 */
	String[] PROJECTION = {
    		"assets.assetid",
    		"assets.contentpath",
    		"assets.custom9",
    };

	/**
	 * Each index is the position of its column in PROJECTION: 0 for assetid, 1 for contentpath, 2
	 * for custom9.
	 */
	int ASSETID = 0;
	int CONTENTPATH = 1;
    int CUSTOM9 = 2;
}
