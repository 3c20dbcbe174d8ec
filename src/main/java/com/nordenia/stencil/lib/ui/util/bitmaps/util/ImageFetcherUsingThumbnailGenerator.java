/*
 * Puts thumbnails of resources into image views without blocking the UI thread. loadImage builds a
 * key from the resource and either shows the cached bitmap at once or tags the view with a
 * BitmapWorkerTask and shows the loading bitmap. The task waits while work is paused, draws the
 * thumbnail with createThumbnail and caches it. It sets the thumbnail only if the view still
 * carries that task. Every fetcher built with the same cache name and fragment manager shares the
 * RetainFragment's cache. setPauseWork and the tasks share one lock and flag.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;

/**
 * Sets resources' thumbnails on image views: made by ThumbnailGeneratorUtils in the background and
 * kept in a memory cache that a retained fragment, one per cache name, keeps across configuration
 * changes. A view shows the loading image until its thumbnail is ready.
 */
public class ImageFetcherUsingThumbnailGenerator {

	private final Resources mResources;
	private final LruCache<String, Bitmap> mMemoryCache;
	private final Bitmap mLoadingBitmap;
	private final Object mPauseWorkLock = new Object();
	/**
	 * Guarded by mPauseWorkLock, since tasks read it on background threads.
	 */
	private boolean mPauseWork;

	public ImageFetcherUsingThumbnailGenerator(Context context, FragmentManager fragmentManager, String cacheName, int loadingImage) {
		mResources = context.getResources();
		mMemoryCache = RetainFragment.find(fragmentManager, cacheName).cache;
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, loadingImage);
	}

	/**
	 * @param multiple whether the thumbnail stands for a stack of items, the resource being its
	 *        first
	 */
	public static Bitmap createThumbnail(Resources res, Resource resource, boolean multiple, boolean unreaded) {
		ThumbnailItem item = new ThumbnailItem();
		item.imagePath = resource.getPreviewImagePath();
		item.hasMultipleItems = multiple;
		item.hasPlayImage = resource.getType() == Type.VIDEO;
		item.hasUnreadedItems = unreaded;
		// Videos get the play overlay and the video generator; every other type goes to the
		// document generator.
		return resource.getType() == Type.VIDEO ? ThumbnailGeneratorUtils.getVideoBitmap(res, item, true)
				: ThumbnailGeneratorUtils.getDocumentBitmap(res, item, true);
	}

	public void loadImage(Resource resource, ImageView imageView) {
		// The read state is part of the key, so marking a resource read makes a new entry instead
		// of reusing the unread thumbnail.
		String key = resource.getType() + "/" + resource.getContent().assetId + "/" + resource.isReaded();
		Bitmap bitmap = mMemoryCache.get(key);
		Object running = imageView.getTag();
		// A recycled view may still carry a task for its previous resource; cancelling it keeps
		// that result off this view.
		if (running instanceof BitmapWorkerTask) {
			((BitmapWorkerTask) running).cancel(true);
		}
		if (bitmap != null) {
			imageView.setTag(null);
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapWorkerTask task = new BitmapWorkerTask(key, resource, imageView);
			// The tag is set before execute, so onPostExecute can tell whether the view still
			// wants this task's result.
			imageView.setTag(task);
			imageView.setImageBitmap(mLoadingBitmap);
			task.execute();
		}
	}

	/**
	 * Holds thumbnails back while set, e.g. during a fling.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String key;
		private final Resource resource;
		private final ImageView imageView;

		BitmapWorkerTask(String key, Resource resource, ImageView imageView) {
			this.key = key;
			this.resource = resource;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				// The loop also stops once the task is cancelled; cancel(true) interrupts the
				// thread, which ends a wait through the catch below.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled()) {
				return null;
			}
			Bitmap bitmap = createThumbnail(mResources, resource, false, !resource.isReaded());
			// The bitmap is cached even when the view has moved on, so a later loadImage for the
			// same key hits.
			mMemoryCache.put(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageView.getTag() == this) {
				imageView.setTag(null);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * A fragment without a view that keeps a memory cache while the activity is recreated.
	 */
	public static class RetainFragment extends Fragment {
		/**
		 * Capacity is an eighth of the heap limit in bytes, the same unit as sizeOf; a 64 MB limit
		 * holds about 8 MB of bitmaps.
		 */
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		static RetainFragment find(FragmentManager fragmentManager, String tag) {
			RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
			if (fragment == null) {
				fragment = new RetainFragment();
				// Allowing state loss lets a fetcher be built after the activity has saved its
				// state.
				fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
			}
			return fragment;
		}
	}
}
