package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

/**
 * Makes the thumbnail of a row of a category level through an {@link ImageCacheService}: a
 * resource's own, or for a category a stack made from its first resource.
 */
public class ImageResourceCacheRequest implements ThreadPool.Job<Bitmap> {

	private final Resources mResources;
	private final ImageCacheService mCacheService;
	private final ResourceTreeItem mItem;
	private final boolean mShowUnreaded;
	private final String mKey;

	/**
	 * @param showUnreaded whether an unread row's thumbnail gets the new-content badge
	 */
	public ImageResourceCacheRequest(Context context, ImageCacheService cacheService, ResourceTreeItem item, boolean showUnreaded) {
		mResources = context.getResources();
		mCacheService = cacheService;
		mItem = item;
		mShowUnreaded = showUnreaded && item.unreaded;
		String path = item.resource == null ? "" : item.resource.getPreviewImagePath();
		mKey = (item.type == ItemType.ITEM_CATEGORY ? "category:" + item.category.getHierarchy() + ":" : "resource:") + path + ":" + mShowUnreaded;
	}

	/**
	 * The thumbnail if it is in memory, else null.
	 */
	public Bitmap getCache() {
		return mCacheService.getImage(mKey);
	}

	@Override
	public Bitmap run() {
		if (mItem.resource == null) {
			return mCacheService.getDefaultImage();
		}
		Bitmap bitmap = ImageFetcherUsingThumbnailGenerator.createThumbnail(mResources, mItem.resource, mItem.type == ItemType.ITEM_CATEGORY,
				mShowUnreaded);
		mCacheService.putImage(mKey, bitmap);
		return bitmap;
	}
}
