package com.nordenia.stencil.lib.ui.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that keeps its last result and loads again when its content changes. A loader that
 * observes a service starts and stops observing in startObserving and stopObserving.
 */
public abstract class CachingLoader<D> extends AsyncTaskLoader<D> {

	private D mData;

	public CachingLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		mData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		startObserving();
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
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
		stopObserving();
		mData = null;
	}

	protected void startObserving() {
	}

	protected void stopObserving() {
	}
}
