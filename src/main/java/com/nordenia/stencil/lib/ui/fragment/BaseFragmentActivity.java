package com.nordenia.stencil.lib.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.Utils;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's screens: keeps track of the activity in front, so that the purchase check can
 * tell the user, and shows dialogs without a state-loss exception.
 */
public abstract class BaseFragmentActivity extends RoboFragmentActivity implements IMenuActivity {

	private static BaseFragmentActivity activeActivity;
	/** When the last screen of the app was paused, 0 when one shows. */
	private static long pausedAt;

	@Inject
	protected MobileLibraryManager mobileLibraryManager;

	/**
	 * True only between onResume and onPause, while a normal commit is still allowed.
	 */
	private boolean activityIsVisible;

	public static boolean hasActiveActivity() {
		return activeActivity != null;
	}

	/**
	 * Tells the user, on the activity in front, that the purchase has expired.
	 */
	public static void notifyPurchase() {
		if (activeActivity != null) {
			new AlertDialog.Builder(activeActivity).setMessage(R.string.stencil__purchase_expired)
					.setPositiveButton(R.string.stencil__ok, null).show();
		}
	}

	/**
	 * @return an intent for the activity class that the application's meta-data names under the
	 *         key, or null when there is none.
	 */
	public static Intent loadActivityFromMetadata(Activity activity, String key) {
		try {
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String className = metaData == null ? null : metaData.getString(key);
			return className == null ? null : new Intent(activity, Class.forName(className));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Locks the app when it comes back after more than BackgroundTimeoutInSeconds away.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		activityIsVisible = true;
		activeActivity = this;
		long away = pausedAt == 0 ? 0 : System.currentTimeMillis() - pausedAt;
		pausedAt = 0;
		if (away > Long.parseLong(getString(R.string.BackgroundTimeoutInSeconds)) * 1000) {
			lockApp();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		pausedAt = System.currentTimeMillis();
		activityIsVisible = false;
		if (activeActivity == this) {
			activeActivity = null;
		}
	}

	public boolean isTablet() {
		return Utils.isTablet(this);
	}

	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}

	/**
	 * Shows the fragment in the content frame, keeping the one it replaces on the back stack.
	 */
	public void replaceFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	/**
	 * Shows the fragment in the content frame in place of the current one, which the back stack
	 * keeps and Back rebuilds.
	 */
	public void addFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out)
				.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	/**
	 * Called when the session must be locked; subclasses send a signed-in user to the unlock
	 * screen.
	 */
	public void lockApp() {
	}

	protected boolean isUserAnonymous() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			return profile == null || profile.anonymousId != null;
		} catch (LeapException e) {
			return true;
		}
	}

	/**
	 * A paused activity commits allowing state loss.
	 */
	protected void showDialogOnTop(DialogFragment dialog) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().add(dialog, null);
		if (activityIsVisible) {
			ft.commit();
		} else {
			ft.commitAllowingStateLoss();
		}
	}

	protected void dismissDialogOnTop(DialogFragment dialog) {
		if (activityIsVisible) {
			dialog.dismiss();
		} else {
			dialog.dismissAllowingStateLoss();
		}
	}
}
