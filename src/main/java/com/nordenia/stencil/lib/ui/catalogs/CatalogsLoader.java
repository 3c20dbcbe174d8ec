package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads the catalogs from the {@link CatalogsService} in the background, and loads them again
 * whenever the service tells its observers that the catalogs changed.
 */
public class CatalogsLoader extends AsyncTaskLoader<List<Catalog>> {

	private final CatalogsService mCatalogsService;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private List<Catalog> mCatalogs;
	private boolean mObserving;

	/**
	 * The service notifies on its own threads; the loader is told on the main thread.
	 */
	private final Observer mObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onContentChanged();
				}
			});
		}
	};

	public CatalogsLoader(Context context, CatalogsService catalogsService) {
		super(context);
		mCatalogsService = catalogsService;
	}

	@Override
	public List<Catalog> loadInBackground() {
		return mCatalogsService.getCatalogs();
	}

	@Override
	public void deliverResult(List<Catalog> catalogs) {
		mCatalogs = catalogs;
		if (isStarted()) {
			super.deliverResult(catalogs);
		}
	}

	@Override
	protected void onStartLoading() {
		if (!mObserving) {
			mCatalogsService.registerObserver(mObserver);
			mObserving = true;
		}
		if (mCatalogs != null) {
			deliverResult(mCatalogs);
		}
		if (takeContentChanged() || mCatalogs == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		mCatalogsService.unregisterObserver(mObserver);
		mObserving = false;
		mCatalogs = null;
	}
}
