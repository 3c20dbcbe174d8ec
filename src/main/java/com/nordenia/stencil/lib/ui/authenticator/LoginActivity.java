/*
 * Builds the sign-in screen and wires its buttons. The login button checks for an email and PIN
 * and runs AnonymousSignupOrLoginTask on a new background thread. The anonymous button runs the
 * same task with empty strings, and help opens HelpActivity. The activity is the task's
 * DialogListener, so the task's progress dialog goes through showDialogOnTop and
 * dismissDialogOnTop. The version check starts in onCreate and shows a dialog only when an update
 * exists.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.DialogUtil;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewLogin;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.util.concurrent.Executors;

/**
 * Signs a member in with the email and PIN, or goes on without signing in, then opens the main
 * screen. Checks the app's version when it opens.
 */
public class LoginActivity extends BaseFragmentActivity implements AnonymousSignupOrLoginTask.DialogListener {

	/** Boolean extra of the main screen: true when the subscriber signed in anonymously. */
	public static final String ANONYMOUS_LOGIN_PARAM = "ANONYMOUS_LOGIN_PARAM";

	@Inject
	private AuthenticatorService authenticatorService;
	@Inject
	private DirectorService director;

	private AutoCompleteTextViewLogin user;
	private PinView pin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_login);
		user = (AutoCompleteTextViewLogin) findViewById(R.id.stencil__login_user);
		pin = (PinView) findViewById(R.id.stencil__login_pin);
		user.setPinView(pin);
		user.setAuthModule(authenticatorService);
		findViewById(R.id.stencil__login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is trimmed, so one made only of spaces counts as empty. The PIN is
				// taken as typed.
				String email = user.getText().toString().trim();
				if (email.length() == 0 || pin.getText().length() == 0) {
					Toast.makeText(LoginActivity.this, R.string.stencil__login_empty, Toast.LENGTH_LONG).show();
				} else {
					// Each tap creates its own single-thread executor for one run of the task. The
					// click handler returns at once and the task reports back through onDialogShow
					// and onDialogDismis.
					Executors.newSingleThreadExecutor().execute(new AnonymousSignupOrLoginTask(LoginActivity.this, LoginActivity.this,
							email, pin.getText().toString()).future());
				}
			}
		});
		// An empty email starts the anonymous session, as the splash resumes it.
		findViewById(R.id.stencil__login_anonymous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Executors.newSingleThreadExecutor().execute(new AnonymousSignupOrLoginTask(LoginActivity.this, LoginActivity.this, "", "").future());
			}
		});
		findViewById(R.id.stencil__login_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, HelpActivity.class));
			}
		});
		director.checkVersion(new CheckVersionCallback() {
			@Override
			public void sendCheckVersionSuccessfulWithUpdate(boolean isAppKilled, String message, String url) {
				// A killed version gets DialogUtil.closeDialog's dialog. Otherwise a plain alert
				// whose OK button only dismisses it lets the member go on to sign in.
				if (isAppKilled) {
					// The message and the update address are shown on two lines.
					DialogUtil.closeDialog(LoginActivity.this, getString(R.string.stencil__update_title), message + "\n" + url).show();
				} else {
					new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.stencil__update_title).setMessage(message + "\n" + url)
							.setPositiveButton(R.string.stencil__ok, null).show();
				}
			}

			// No update and a failed check both leave the screen as it is, so signing in never
			// waits on the check.
			@Override
			public void sendCheckVersionSuccessfulWithoutUpdate() {
			}

			@Override
			public void sendCheckVersionFailed(LeapError error) {
			}
		});
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		// The task calls this from the UI thread through runOnUiThread.
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}
}
