package com.nordenia.stencil.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

/**
 * An alert whose button clicks go, with the id the alert was made with, to the target fragment
 * when it is a MyAlertDialogFragmentListener, else to the host activity when it is one. A null
 * title or negative text leaves that part out.
 */
public class MyAlertDialogFragment extends DialogFragment {

	public interface MyAlertDialogFragmentListener {

		void onPositiveClick(int id);

		void onNegativeClick(int id);
	}

	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String POSITIVE = "positive";
	private static final String NEGATIVE = "negative";

	public static DialogFragment newInstance(int id, String title, String message, String positive, String negative) {
		MyAlertDialogFragment fragment = new MyAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ID, id);
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(POSITIVE, positive);
		args.putString(NEGATIVE, negative);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @param target the fragment told of the clicks; it shows the alert from its own fragment
	 *            manager.
	 */
	public static DialogFragment newInstance(Fragment target, int id, String title, String message, String positive, String negative) {
		DialogFragment fragment = newInstance(id, title, message, positive, negative);
		fragment.setTargetFragment(target, id);
		return fragment;
	}

	/**
	 * An error alert with only an OK button.
	 */
	public static DialogFragment newInstance(Resources resources, String message) {
		return newInstance(0, resources.getString(R.string.stencil__dialog_Error), message, resources.getString(R.string.stencil__ok), null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString(MESSAGE));
		if (getArguments().getString(TITLE) != null) {
			builder.setTitle(getArguments().getString(TITLE));
		}
		builder.setPositiveButton(getArguments().getString(POSITIVE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getListener() != null) {
					getListener().onPositiveClick(id);
				}
			}
		});
		if (getArguments().getString(NEGATIVE) != null) {
			builder.setNegativeButton(getArguments().getString(NEGATIVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (getListener() != null) {
						getListener().onNegativeClick(id);
					}
				}
			});
		}
		return builder.create();
	}

	private MyAlertDialogFragmentListener getListener() {
		if (getTargetFragment() != null) {
			return getTargetFragment() instanceof MyAlertDialogFragmentListener ? (MyAlertDialogFragmentListener) getTargetFragment() : null;
		}
		return getActivity() instanceof MyAlertDialogFragmentListener ? (MyAlertDialogFragmentListener) getActivity() : null;
	}
}
