/*
 * Keeps ActivityState objects on a stack. startState creates a state with its data, pushes it and
 * makes its view the gallery root's only child; switchState pops the top first. saveState writes
 * each state's class, data and saved bundle in stack order. restoreFromState recreates them in
 * that same order, so the last one pushed is again on top.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import java.util.Stack;

/**
 * The page viewer's stack of states. Starting or switching a state shows its view alone in the
 * activity's gallery root.
 */
public class StateManager {

	private static final String KEY_MAIN = "activity-state";
	private static final String KEY_DATA = "data";
	private static final String KEY_STATE = "bundle";
	private static final String KEY_CLASS = "class";

	private final AbstractGalleryActivity mActivity;
	private final Stack<ActivityState> mStack = new Stack<ActivityState>();

	public StateManager(AbstractGalleryActivity activity) {
		mActivity = activity;
	}

	public Stack<ActivityState> getStacks() {
		return mStack;
	}

	public void startState(Class<? extends ActivityState> klass, Bundle data) {
		ActivityState state = newState(klass, data);
		state.create(null);
		mStack.push(state);
		showTop();
	}

	/**
	 * Replaces oldState, the top state, with a new one of klass.
	 */
	public void switchState(ActivityState oldState, Class<? extends ActivityState> klass, Bundle data) {
		// Identity check against peek(); on an empty stack, peek throws EmptyStackException before
		// this comparison.
		if (oldState != mStack.peek()) {
			throw new IllegalArgumentException("The state to switch is not the top state");
		}
		// Pops before startState so that the new state takes the old one's place rather than
		// sitting above it.
		mStack.pop();
		startState(klass, data);
	}

	public ActivityState getTopState() {
		return mStack.peek();
	}

	void saveState(Bundle outState) {
		Parcelable[] list = new Parcelable[mStack.size()];
		int i = 0;
		// Iterating a Stack goes from bottom to top, so list[0] holds the bottom state.
		for (ActivityState state : mStack) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(KEY_CLASS, state.getClass());
			bundle.putBundle(KEY_DATA, state.getData());
			Bundle stateBundle = new Bundle();
			state.onSaveState(stateBundle);
			bundle.putBundle(KEY_STATE, stateBundle);
			list[i++] = bundle;
		}
		outState.putParcelableArray(KEY_MAIN, list);
	}

	/**
	 * Rebuilds the states that {@link #saveState(Bundle)} kept, and shows the top one.
	 */
	@SuppressWarnings("unchecked")
	public void restoreFromState(Bundle inState) {
		Parcelable[] list = inState.getParcelableArray(KEY_MAIN);
		for (Parcelable parcelable : list) {
			Bundle bundle = (Bundle) parcelable;
			Class<? extends ActivityState> klass = (Class<? extends ActivityState>) bundle.getSerializable(KEY_CLASS);
			ActivityState state = newState(klass, bundle.getBundle(KEY_DATA));
			state.create(bundle.getBundle(KEY_STATE));
			mStack.push(state);
		}
		if (!mStack.isEmpty()) {
			showTop();
		}
	}

	private ActivityState newState(Class<? extends ActivityState> klass, Bundle data) {
		ActivityState state;
		try {
			// Needs a public no-argument constructor; any reflection failure becomes an
			// AssertionError.
			state = klass.newInstance();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		state.initialize(mActivity, data);
		return state;
	}

	private void showTop() {
		ViewGroup root = mActivity.getGalleryRoot();
		// Removes the previous top's view so that only one state's view is attached.
		root.removeAllViews();
		root.addView(mStack.peek().getView());
	}
}
