package com.nordenia.stencil.lib.ui.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import roboguice.fragment.RoboDialogFragment;

/**
 * Base of the app's injected dialogs: shows another dialog on top without a state-loss exception.
 */
public abstract class BaseDialogFragment extends RoboDialogFragment {

	protected void showDialogOnTop(DialogFragment dialog) {
		FragmentTransaction ft = getFragmentManager().beginTransaction().add(dialog, null);
		if (isResumed()) {
			ft.commit();
		} else {
			ft.commitAllowingStateLoss();
		}
	}
}
