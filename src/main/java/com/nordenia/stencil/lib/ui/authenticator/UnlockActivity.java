/*
 * Shows a PIN field and, on a tap, checks the PIN by signing in again with the current profile's
 * email. Success finishes this activity; a LeapException clears the field and shows the error's
 * description. Back sends the whole task to the background instead of closing the lock.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

/**
 * Locks the app until the signed-in member enters the PIN again; then the screen below shows.
 */
public class UnlockActivity extends BaseFragmentActivity {

	private EditText pin;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_unlock);
		message = (TextView) findViewById(R.id.stencil__unlock_message);
		pin = (EditText) findViewById(R.id.stencil__unlock_pin);
		// MainActivity.lockApp sets this extra, which swaps in the expired-session text.
		if (getIntent().getBooleanExtra("SessionExpired", false)) {
			message.setText(R.string.stencil__unlock_session_expired);
		}
		findViewById(R.id.stencil__unlock_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Both profile-service calls run on the main thread inside the click handler.
					Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
					mobileLibraryManager.getProfileService().login(profile.email, pin.getText().toString());
					finish();
				} catch (LeapException e) {
					pin.setText("");
					message.setText(e.description);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Not calling super keeps this activity over the screen below, so back cannot get past the
		// PIN.
		moveTaskToBack(true);
	}
}
