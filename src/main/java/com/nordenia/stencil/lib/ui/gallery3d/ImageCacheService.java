package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Keeps decoded images in memory by file path, up to an eighth of the heap, and the default image
 * shown for a file that is missing or cannot be decoded.
 */
public class ImageCacheService {

	private final Bitmap mDefaultImage;
	private final LruCache<String, Bitmap> mCache;

	/**
	 * @param defaultDrawableRes a bitmap drawable (PNG or JPEG), decoded once here
	 */
	public ImageCacheService(Context context, int defaultDrawableRes) {
		mDefaultImage = BitmapFactory.decodeResource(context.getResources(), defaultDrawableRes);
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * Null when the resource could not be decoded.
	 */
	public Bitmap getDefaultImage() {
		return mDefaultImage;
	}

	/**
	 * The image decoded earlier from this path, or null.
	 */
	public Bitmap getImage(String path) {
		return mCache.get(path);
	}

	public void putImage(String path, Bitmap bitmap) {
		mCache.put(path, bitmap);
	}
}
