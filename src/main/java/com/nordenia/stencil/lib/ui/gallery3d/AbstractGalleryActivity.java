package com.nordenia.stencil.lib.ui.gallery3d;

import android.os.Bundle;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the page viewer: its content view holds the view group gallery_root, where the
 * {@link StateManager} shows the top state. A RoboGuice context, as the product fragments it
 * shows are injected.
 */
public abstract class AbstractGalleryActivity extends RoboFragmentActivity {

	private StateManager mStateManager;

	public synchronized StateManager getStateManager() {
		if (mStateManager == null) {
			mStateManager = new StateManager(this);
		}
		return mStateManager;
	}

	/**
	 * The pool the states decode their images on.
	 */
	public abstract ThreadPool getThreadPool();

	ViewGroup getGalleryRoot() {
		return (ViewGroup) findViewById(R.id.gallery_root);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getStateManager().saveState(outState);
	}
}
