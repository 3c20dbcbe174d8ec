/*
 * Checks that showDialogOnTop on a BaseFragment that has already been removed from its activity
 * adds nothing. The screen is added and removed with commitNow, then asked to show a progress
 * dialog, and the host's fragment list must be empty afterwards.
 */
package com.nordenia.stencil.lib.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

	/**
	 * An empty subclass, so the test can add a plain BaseFragment to a host.
	 */
	public static class Screen extends BaseFragment {
	}

	@Test
	public void aDialogForAScreenAlreadyRemovedIsDropped() {
		FragmentActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screen screen = new Screen();
		host.getSupportFragmentManager().beginTransaction().add(screen, null).commitNow();
		host.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
		// Called after the removal commits, so the screen is no longer attached to the host's
		// fragment manager.
		screen.showDialogOnTop(MyProgressDialogFragment.newInstance("Sending"));
		assertTrue(host.getSupportFragmentManager().getFragments().isEmpty());
	}
}
