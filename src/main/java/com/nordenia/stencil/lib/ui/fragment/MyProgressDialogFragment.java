/*
 * Builds the dialog from the message kept in its arguments, so a fragment that the system
 * recreates shows the same text. setCancelable(false) at creation keeps Back and outside taps from
 * closing it.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress spinner with a message that the user cannot cancel.
 */
public class MyProgressDialogFragment extends DialogFragment {

	private static final String MESSAGE = "message";

	public static DialogFragment newInstance(String message) {
		MyProgressDialogFragment fragment = new MyProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString(MESSAGE));
		// Indeterminate, so the spinner shows no amount of progress.
		dialog.setIndeterminate(true);
		return dialog;
	}
}
