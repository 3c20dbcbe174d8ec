package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import roboguice.RoboGuice;

/**
 * Signs in with the given email and PIN, or, when the email is empty, signs the anonymous
 * subscriber of this device in again; then opens the main screen, or the login screen when
 * signing in fails.
 */
public class AnonymousSignupOrLoginTask {

	public interface DialogListener {

		void onDialogShow(DialogFragment dialog);

		void onDialogDismis(DialogFragment dialog);
	}

	private final Activity activity;
	private final DialogListener listener;
	private final String email;
	private final String pin;

	public AnonymousSignupOrLoginTask(Activity activity, DialogListener listener, String email, String pin) {
		this.activity = activity;
		this.listener = listener;
		this.email = email;
		this.pin = pin;
	}

	public Runnable future() {
		return new Runnable() {
			@Override
			public void run() {
				final DialogFragment progress = MyProgressDialogFragment.newInstance(activity.getString(R.string.stencil__stencil_preparing));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onDialogShow(progress);
					}
				});
				boolean anonymous = email == null || email.length() == 0;
				Intent intent;
				try {
					MobileLibraryManager manager = RoboGuice.getInjector(activity).getInstance(MobileLibraryManager.class);
					if (anonymous) {
						manager.getProfileService().loginAnonymous();
					} else {
						manager.getProfileService().login(email, pin);
					}
					intent = BaseFragmentActivity.loadActivityFromMetadata(activity, "com.nordenia.stencil.MainClass");
					if (intent == null) {
						intent = new Intent(activity, LoginActivity.class);
					}
					intent.putExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, anonymous);
				} catch (LeapException e) {
					intent = new Intent(activity, LoginActivity.class);
				}
				final Intent next = intent;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onDialogDismis(progress);
						activity.startActivity(next);
						activity.finish();
					}
				});
			}
		};
	}
}
