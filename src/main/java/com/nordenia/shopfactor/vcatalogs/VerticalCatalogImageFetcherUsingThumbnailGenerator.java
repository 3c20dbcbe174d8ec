/*
 * Builds the thumbnail fetchers of the vertical resource lists through a static factory over a
 * private constructor, so each one hands the base fetcher a fixed drawable together with the
 * caller's context, fragment manager and cache directory.
 */
package com.nordenia.shopfactor.vcatalogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

/**
 * The thumbnail fetcher of the vertical (phone) resource lists, which show the video placeholder
 * while loading.
 */
public class VerticalCatalogImageFetcherUsingThumbnailGenerator extends ImageFetcherUsingThumbnailGenerator {

	private VerticalCatalogImageFetcherUsingThumbnailGenerator(Context context, FragmentManager fragmentManager, String cacheDir) {
		super(context, fragmentManager, cacheDir, R.drawable.ic_video_bg_simple);
	}

	/**
	 * Adds nothing over the constructor it wraps.
	 */
	public static VerticalCatalogImageFetcherUsingThumbnailGenerator createGenerator(Context context, FragmentManager fragmentManager, String cacheDir) {
		return new VerticalCatalogImageFetcherUsingThumbnailGenerator(context, fragmentManager, cacheDir);
	}
}
