/*
 * Main activity that adds a login/logout button to the navigation drawer, labelled from a flag in
 * the launch intent. A click shows a confirmation dialog. Confirming closes the drawer and runs a
 * background task that logs out through the profile service. On success it opens the login screen
 * and finishes this activity; on failure it shows an error dialog.
 */
package com.nordenia.shopfactor.ui;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

public class WSHMainActivity extends MainActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
	
	/**
	 * Fetched inside LogoutTask's background work, not injected.
	 */
	private ProfileService profileService;
	@Inject
	Application application;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	
	private LinearLayout leftDrawerLinearLayout;
	
	/**
	 * Dialog ids given to MyAlertDialogFragment; they come back in onPositiveClick and
	 * onNegativeClick to tell the dialogs apart.
	 */
	private static final int ALERT_LOGIN = 1;
	private static final int ALERT_LOGOUT = 2;
	private static final int ALERT_ERROR = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button loginLogoutButton = (Button) findViewById(R.id.stencil__menu_login_button);
		leftDrawerLinearLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);
		
		// The label is chosen once, at creation, from the launch intent.
		if (isAnonymous()) {
			loginLogoutButton.setText(R.string.stencil__menu_login);
		} else {
			loginLogoutButton.setText(R.string.stencil__menu_logout);
		}

		loginLogoutButton.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String message;
				
				if(isAnonymous()){
					message = getString(R.string.stencil_members_area_message);
				}else{
					message = getString(R.string.stencil_members_area_logout);
				}
				
				// Both messages use ALERT_LOGIN, so confirming either one takes the logout path in
				// onPositiveClick.
				DialogFragment dialog = MyAlertDialogFragment.newInstance (ALERT_LOGIN, null, message, getString(android.R.string.ok), getString(android.R.string.cancel));
				showDialogOnTop(dialog);
				
			}
		});
	}
	
	   /**
	    * Closes only the left drawer panel; mDrawerLayout comes from MainActivity and may be null.
	    */
	   protected void closeDrawer() {
		   if (mDrawerLayout != null) {
		     mDrawerLayout.closeDrawer(leftDrawerLinearLayout);
	       }
		}

	@Override
	public void onPositiveClick (int id) {
		// Any other id, including ALERT_ERROR, gets no action.
		if (id == ALERT_LOGIN) {
			closeDrawer();
			new LogoutTask().execute();
		} else if (id == ALERT_LOGOUT) {
			closeDrawer();
			new LogoutTask().execute();
		}
	}

	@Override
	public void onNegativeClick(int id) {
		//do nothing
	}
	
	/**
	 * Returns false when there is no intent or the extra is missing.
	 */
	public boolean isAnonymous() {
		
		Intent intent = getIntent();
		boolean isAnonymous = false;
        if (intent != null && intent.hasExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM)) {    		
			isAnonymous = intent.getBooleanExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, false);
        }
	
		return isAnonymous;
	}
	
	/**
	 * errors and message are written on the worker thread and read in onPostExecute, which
	 * AsyncTask runs on the main thread after doInBackground.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Intent> {
		
		private boolean errors;
		private DialogFragment progress;
		private String message;
		
		@Override
		protected void onPreExecute() {
			
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}
		
		@Override
		protected Intent doInBackground(Void... params) {
			
			Intent i = null;	
			try {
				profileService = mobileLibraryManager.getProfileService();
				profileService.logout();
				// The login screen class is looked up from activity metadata under this key; if
				// none is found, LoginActivity is used.
				i = BaseFragmentActivity.loadActivityFromMetadata(WSHMainActivity.this, "com.nordenia.stencil.LoginClass");
				if (i == null) {
					i = new Intent(WSHMainActivity.this, LoginActivity.class);				
				}
				i.putExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, false);
			}catch (LeapException e) {
				errors = true;
				message = e.getMessage();
				i = null;
			}

			return i;
		}
		
		@Override
		protected void onPostExecute (Intent i) {
			
			// The progress dialog is dismissed in both outcomes, before navigating or showing the
			// error.
			dismissDialogOnTop(progress);
			if (!errors) {
				if (i != null) {				
					startActivity(i);
				}
				// Finishing after startActivity takes this activity off the back stack once the
				// login screen opens.
				finish();
			} else {
				
				// Only an OK button is given, and onPositiveClick ignores ALERT_ERROR, so closing
				// the dialog leaves the user on this screen.
				android.support.v4.app.DialogFragment dialog = MyAlertDialogFragment.newInstance (ALERT_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	}
}
