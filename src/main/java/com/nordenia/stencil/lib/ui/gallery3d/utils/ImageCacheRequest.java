package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;

/**
 * Loads the image file at a path through an {@link ImageCacheService}: {@link #getCache()} answers
 * from memory at once, {@link #run()} decodes the file (scaled down to at most MAX_SIDE pixels a
 * side) on a pool thread and keeps it.
 */
public class ImageCacheRequest implements ThreadPool.Job<Bitmap> {

	private static final int MAX_SIDE = 1600;

	private final ImageCacheService mCacheService;
	private final String mPath;

	public ImageCacheRequest(ImageCacheService cacheService, String path) {
		mCacheService = cacheService;
		mPath = path;
	}

	/**
	 * The decoded image if it is in memory, else null.
	 */
	public Bitmap getCache() {
		return mCacheService.getImage(mPath);
	}

	/**
	 * The decoded image, or the default image when the file is missing or is not an image.
	 */
	@Override
	public Bitmap run() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return mCacheService.getDefaultImage();
		}
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(mPath, options);
		if (bitmap == null) {
			return mCacheService.getDefaultImage();
		}
		mCacheService.putImage(mPath, bitmap);
		return bitmap;
	}
}
