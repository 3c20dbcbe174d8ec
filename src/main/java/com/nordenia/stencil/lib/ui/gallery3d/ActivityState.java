package com.nordenia.stencil.lib.ui.gallery3d;

import android.os.Bundle;
import android.view.View;

/**
 * One screen of the page viewer, kept by the {@link StateManager}; the top one is shown.
 */
public abstract class ActivityState {

	protected AbstractGalleryActivity mActivity;
	protected Bundle mData;
	protected PhotoPage.TapListener mTapListener;
	protected PhotoPage.OnPageChangedListener mOnPageChangedListener;
	private View mView;

	void initialize(AbstractGalleryActivity activity, Bundle data) {
		mActivity = activity;
		mData = data;
	}

	public Bundle getData() {
		return mData;
	}

	View getView() {
		return mView;
	}

	void create(Bundle restoreState) {
		mView = onCreate(mData, restoreState);
	}

	public void setTapListener(PhotoPage.TapListener listener) {
		mTapListener = listener;
	}

	public void setOnPageChangedListener(PhotoPage.OnPageChangedListener listener) {
		mOnPageChangedListener = listener;
	}

	/**
	 * Builds the state's view from its data and, when the activity is recreated, from what
	 * {@link #onSaveState(Bundle)} kept.
	 */
	protected abstract View onCreate(Bundle data, Bundle restoreState);

	protected void onSaveState(Bundle outState) {
	}
}
