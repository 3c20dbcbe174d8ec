package com.nordenia.networkbuilder.ui.cashcarry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;

import com.nordenia.stencil.lib.R;

/**
 * Lists the items of an adapter (the states, or any other choice of a PopupEditAdapter) and tells
 * the listener which one the user picked.
 */
public class StateSelectionDialogFragment extends DialogFragment {

	public interface OnStateSelectedListener {
		void notifyStateSelection(int position);

		/** The dialog closed without a choice. */
		void notifyDismiss();
	}

	private ListAdapter adapter;
	private OnStateSelectedListener listener;
	private boolean selected;

	public static StateSelectionDialogFragment newInstance(ListAdapter adapter, OnStateSelectedListener listener) {
		StateSelectionDialogFragment fragment = new StateSelectionDialogFragment();
		fragment.adapter = adapter;
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = true;
						listener.notifyStateSelection(which);
					}
				}).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!selected) {
			listener.notifyDismiss();
		}
	}
}
