/*
 * Creates the thumbnail fetcher for resource screens, which all use one cache folder name.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

public class Helper {

	/**
	 * The same folder is used for every resource type; only the loading placeholder differs by
	 * type.
	 */
	private static final String CACHE_DIR = "thumb.resources";

	/**
	 * Holds only static methods, so no instances are made.
	 */
	private Helper() {
	}

	/**
	 * A thumbnail fetcher showing the type's default thumbnail while loading.
	 */
	public static ImageFetcherUsingThumbnailGenerator createImageFetcher(FragmentActivity activity, FragmentManager fragmentManager, ResourceType type) {
		return new ImageFetcherUsingThumbnailGenerator(activity, fragmentManager, CACHE_DIR, type.rDrawableDefaultThumbnailOne);
	}
}
