/*
 * Builds a ViewPager whose adapter counts the page images in a folder and decodes each one on the
 * activity's thread pool, caching bitmaps by file path. onCreate picks the start page from saved
 * state first, else from the item path's file name, else from a clamped hint. onSaveState stores
 * the current index so that a recreated state resumes there. Taps pass through a gesture detector,
 * and page selections go to the listeners set on the base state.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.GalleryUtils;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import java.io.File;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pages through the images page_0.jpglf, page_1.jpglf, ... of the folder that "media-set-path"
 * names ("/local/image/" + URL-encoded folder). It opens on the image that "media-item-path"
 * names, or on "index-hint" when that image is not in the folder, and reports taps and page
 * changes with the index of the image shown.
 */
public class PhotoPage extends ActivityState {

	public static final String KEY_INDEX_HINT = "index-hint";
	public static final String KEY_MEDIA_SET_PATH = "media-set-path";
	public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";

	private static final String SET_PATH = "/local/image/";
	private static final String KEY_CURRENT_INDEX = "current-index";
	/**
	 * Matches only the whole file name: page_3.jpglf gives group 3, while page_3.jpg or
	 * xpage_3.jpglf give no match.
	 */
	private static final Pattern PAGE_NAME = Pattern.compile("page_(\\d+)\\.jpglf");
	private static final int PAGE_GAP_DP = 16;

	public interface TapListener {
		void onDoubleTap(int actualIndex);

		void onSingeTap(int actualIndex);
	}

	public interface OnPageChangedListener {
		void onPageChanged(int actualIndex);
	}

	private ViewPager mViewPager;

	@SuppressWarnings("deprecation")
	@Override
	protected View onCreate(Bundle data, Bundle restoreState) {
		// Strips the set prefix and URL-decodes the rest; for example,
		// "/local/image/%2Fdata%2Fcat" gives the folder /data/cat.
		File folder = new File(URLDecoder.decode(data.getString(KEY_MEDIA_SET_PATH).substring(SET_PATH.length())));
		PageAdapter adapter = new PageAdapter(mActivity, mActivity.getThreadPool(), folder);

		mViewPager = new ViewPager(mActivity);
		mViewPager.setPageMargin(GalleryUtils.dpToPixel(PAGE_GAP_DP));
		mViewPager.setAdapter(adapter);
		if (restoreState != null) {
			mViewPager.setCurrentItem(restoreState.getInt(KEY_CURRENT_INDEX), false);
		} else {
			String itemPath = data.getString(KEY_MEDIA_ITEM_PATH);
			// The file name is the text after the last slash of the item path; indexOf gives -1
			// when it is not a page of this folder.
			int index = adapter.indexOf(itemPath.substring(itemPath.lastIndexOf('/') + 1));
			if (index < 0) {
				// Clamps the hint into 0..count-1: with 5 pages, a hint of 9 gives 4 and a hint of
				// -2 gives 0. With no pages, count-1 is -1, and max still yields 0.
				index = Math.max(0, Math.min(data.getInt(KEY_INDEX_HINT), adapter.getCount() - 1));
			}
			mViewPager.setCurrentItem(index, false);
		}

		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mOnPageChangedListener != null) {
					mOnPageChangedListener.onPageChanged(position);
				}
			}
		});
		final GestureDetector detector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mTapListener != null) {
					// Reports the pager's current item, which is the page shown, not a position
					// taken from the touch.
					mTapListener.onSingeTap(mViewPager.getCurrentItem());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mTapListener != null) {
					mTapListener.onDoubleTap(mViewPager.getCurrentItem());
				}
				return true;
			}
		});
		// The detector only watches; the pager still gets every event for swiping.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});
		return mViewPager;
	}

	@Override
	protected void onSaveState(Bundle outState) {
		outState.putInt(KEY_CURRENT_INDEX, mViewPager.getCurrentItem());
	}

	/**
	 * One page per image page_N.jpglf of a folder, N from 0 up to the highest number found. The
	 * image is decoded on the pool; a missing or unreadable one shows the placeholder image.
	 */
	public static class PageAdapter extends PagerAdapter {

		private final Activity mActivity;
		private final ThreadPool mThreadPool;
		private final File mFolder;
		private final ImageCacheService mCacheService;
		/**
		 * Highest page number plus one. A folder with only page_0 and page_2 counts 3 pages, and
		 * the missing page decodes to the placeholder.
		 */
		private int mCount;

		public PageAdapter(Activity activity, ThreadPool threadPool, File folder) {
			mActivity = activity;
			mThreadPool = threadPool;
			mFolder = folder;
			mCacheService = new ImageCacheService(activity, R.drawable.document_thumbnail_default);
			// list() returns null when the folder is missing or unreadable, which leaves the count
			// at 0.
			String[] names = folder.list();
			if (names != null) {
				for (String name : names) {
					// Other names give -1, so they add 0 and never raise the count.
					mCount = Math.max(mCount, pageNumber(name) + 1);
				}
			}
		}

		/**
		 * The index of the image page_N.jpglf of this folder, or -1 for any other name or an N past
		 * the last image.
		 */
		public int indexOf(String fileName) {
			int index = pageNumber(fileName);
			// A name that does not match gives -1, which is below mCount and passes through
			// unchanged.
			return index < mCount ? index : -1;
		}

		private static int pageNumber(String fileName) {
			Matcher matcher = PAGE_NAME.matcher(fileName);
			return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView image = new ImageView(mActivity);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageCacheRequest request = new ImageCacheRequest(mCacheService,
					new File(mFolder, "page_" + position + ".jpglf").getPath());
			// A cache hit is set at once on the UI thread; only a miss goes to the pool.
			Bitmap bitmap = request.getCache();
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				mThreadPool.submit(request, new FutureListener<Bitmap>() {
					@Override
					public void onFutureDone(final Future<Bitmap> future) {
						// The listener runs on the pool's thread, so the bitmap is set on the UI
						// thread. The job is done by then, so future.get() does not wait.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								image.setImageBitmap(future.get());
							}
						});
					}
				});
			}
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added; isViewFromObject relies on the page key
			// being that same view.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
