package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;

import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.ui.util.CachingLoader;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads the catalogs from the {@link CatalogsService} in the background, and loads them again
 * whenever the service tells its observers (on the main thread) that the catalogs changed.
 */
public class CatalogsLoader extends CachingLoader<List<Catalog>> {

	private final CatalogsService mCatalogsService;
	private boolean mObserving;

	private final Observer mObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			onContentChanged();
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
	protected void startObserving() {
		if (!mObserving) {
			mCatalogsService.registerObserver(mObserver);
			mObserving = true;
		}
	}

	@Override
	protected void stopObserving() {
		mCatalogsService.unregisterObserver(mObserver);
		mObserving = false;
	}
}
