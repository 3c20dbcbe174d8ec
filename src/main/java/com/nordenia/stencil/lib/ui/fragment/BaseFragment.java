/*
 * Base for the app's fragments. Lifecycle callbacks keep two flags: one for attached and one for
 * visible between onResume and onPause. When the view is created, every PopupEditText inside it is
 * gathered so that check can validate them. Helpers swap fragments in the container that holds
 * this fragment's view. They also show or dismiss dialogs, and use the state-loss-tolerant commit
 * whenever the fragment is not resumed.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public abstract class BaseFragment extends RoboFragment {

	public interface OnMenuPressedListener {

		public void onMenuPressed();
	}

	public interface OnNextClickListener {

		public void onNextClick();

		public void onBackClick();
	}

	protected final Gson gson = new Gson();
	/**
	 * Replaced on each onViewCreated. Before the first view exists, check runs over this empty
	 * list.
	 */
	private List<PopupEditText> validables = new ArrayList<PopupEditText>();

	/**
	 * These flags pick the commit style in the dialog helpers, because after onPause the activity
	 * state may already be saved.
	 */
	private boolean fragmentIsVisible;
	private boolean fragmentIsAttached;

	private OnMenuPressedListener onMenuPressedListener;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fetchValidators(view);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fragmentIsAttached = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		fragmentIsVisible = false;
		// Closes the soft keyboard when the fragment leaves the foreground, using the current
		// view.
		Utils.hideKeyboard(getView());
	}

	@Override
	public void onResume() {
		super.onResume();
		fragmentIsVisible = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentIsAttached = false;
	}

	public boolean isTablet() {
		// Masks out the screen-size bits of screenLayout. Large and xlarge sizes count as tablet,
		// while small and normal do not.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Menu setup is a no-op in this base class.
	 */
	public final void setupMenu(String text, int rLeftDrawable, final OnNextClickListener leftClick, int rRightDrawable, final OnNextClickListener rightClick) {

	}

	/**
	 * The target container is the parent ViewGroup of this fragment's view. Returns false and does
	 * nothing when the view is not created yet, so the parent id cannot be read.
	 */
	protected final boolean replaceCurrentFragment(BaseFragment newFragment, boolean addToBackStack) {
		View v = getView();
		if (v != null) {
			int rContainerId = ((ViewGroup) v.getParent()).getId();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(rContainerId, newFragment);
			if (addToBackStack) {
				ft.addToBackStack(null);
			}
			ft.commit();
			return true;
		} else {
			return false;
		}
	}

	protected final void replaceAllStackFragments(BaseFragment newFragment) {
		View v = getView();
		if (v != null) {
			FragmentManager fm = getFragmentManager();
			int rContainerId = ((ViewGroup) v.getParent()).getId();
			if (fm.getBackStackEntryCount() > 0) {
				// Popping the first entry inclusively empties the whole back stack, so the new
				// fragment becomes the only content.
				fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(rContainerId, newFragment);
			ft.commit();

		}
	}

	protected final void showDialogOnTop(DialogFragment dialog) {
		if (!fragmentIsAttached) {
			return;
		}
		// Added without a container or tag. When the fragment is detached, nothing is shown at
		// all.
		FragmentTransaction ft = getFragmentManager().beginTransaction().add(dialog, null);
		if (fragmentIsVisible) {
			ft.commit();
		} else if (fragmentIsAttached) {
			// The fragment is attached but paused, so a plain commit could fail after state save.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Unlike showDialogOnTop, this method does not check whether the fragment is attached.
	 */
	protected final void dismissDialogOnTop(DialogFragment dialog) {
		if (fragmentIsVisible) {
			dialog.dismiss();
		} else {
			dialog.dismissAllowingStateLoss();
		}
	}

	
	/**
	 * Validates every collected PopupEditText. takeFocus is passed on to the validator.
	 */
	public boolean check(boolean takeFocus) {
		return ValidatorUtils.check(validables, takeFocus);
	}

	private View fetchValidators(View view) {
		validables = ValidatorUtils.getAllPopupEditTextFromView(view);
		return view;
	}

	

}
