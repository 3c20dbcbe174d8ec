package com.nordenia.stencil.lib.ui.authenticator;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import java.util.concurrent.Executors;

/**
 * Signs a member in with the email and PIN, then opens the main screen.
 */
public class LoginActivity extends BaseFragmentActivity implements AnonymousSignupOrLoginTask.DialogListener {

	/** Boolean extra of the main screen: true when the subscriber signed in anonymously. */
	public static final String ANONYMOUS_LOGIN_PARAM = "ANONYMOUS_LOGIN_PARAM";

	private EditText user;
	private EditText pin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_login);
		user = (EditText) findViewById(R.id.stencil__login_user);
		pin = (EditText) findViewById(R.id.stencil__login_pin);
		findViewById(R.id.stencil__login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = user.getText().toString().trim();
				if (email.length() == 0 || pin.getText().length() == 0) {
					Toast.makeText(LoginActivity.this, R.string.stencil__login_empty, Toast.LENGTH_LONG).show();
				} else {
					Executors.newSingleThreadExecutor().execute(new AnonymousSignupOrLoginTask(LoginActivity.this, LoginActivity.this,
							email, pin.getText().toString()).future());
				}
			}
		});
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}
}
