/*
 * Builds a Runnable meant to run off the main thread. It posts the progress dialog to the UI
 * thread through the DialogListener, then makes the blocking sign-in and setup calls. It then
 * posts back to dismiss the dialog, show any error and switch activities. The second post runs
 * after a successful sign-in or after a LeapException.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.google.inject.Injector;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import roboguice.RoboGuice;

/**
 * Signs in with the given email and PIN, or, when the email is empty, signs the anonymous
 * subscriber of this device in again; tells the director's modules and starts the purchase check,
 * then opens the main screen. When signing in fails it tells why and opens the login screen,
 * unless it runs there.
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
				// The dialog is created on the worker thread but shown and dismissed only through
				// runOnUiThread.
				final DialogFragment progress = MyProgressDialogFragment.newInstance(activity.getString(R.string.stencil__stencil_preparing));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onDialogShow(progress);
					}
				});
				// A null or empty email picks loginAnonymous, and the PIN is then not used.
				boolean anonymous = email == null || email.length() == 0;
				Intent intent;
				String error = null;
				try {
					Injector injector = RoboGuice.getInjector(activity);
					MobileLibraryManager manager = injector.getInstance(MobileLibraryManager.class);
					Profile profile = anonymous ? manager.getProfileService().loginAnonymous() : manager.getProfileService().login(email, pin);
					// The director gets the subscriber id before the subscription timer starts and
					// before the next screen is chosen.
					injector.getInstance(DirectorService.class).notifyLogin(profile.subscriberId);
					ApplicationBack.startCheckSubscriptionTimer(injector.getInstance(AuthenticatorService.class), activity.getApplication());
					intent = BaseFragmentActivity.loadActivityFromMetadata(activity, "com.nordenia.stencil.MainClass");
					// With no main class in meta-data, the login screen opens, still carrying the
					// anonymous flag.
					if (intent == null) {
						intent = new Intent(activity, LoginActivity.class);
					}
					intent.putExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, anonymous);
				} catch (LeapException e) {
					// On the login screen itself no intent is made, so it stays open under the
					// toast. From any other activity, the login screen replaces it.
					intent = activity instanceof LoginActivity ? null : new Intent(activity, LoginActivity.class);
					error = e.description;
				}
				// Copied into finals so the UI-thread Runnable can read them.
				final Intent next = intent;
				final String message = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onDialogDismis(progress);
						if (message != null) {
							Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
						}
						if (next != null) {
							// Finishing after starting takes the calling activity off the back
							// stack.
							activity.startActivity(next);
							activity.finish();
						}
					}
				});
			}
		};
	}
}
