package com.nordenia.stencil.lib.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordenia.stencil.lib.R;

public class DialogUtil {

	/**
	 * An alert whose only button closes the activity, for errors the app cannot go on after.
	 */
	public static AlertDialog closeDialog(final Activity activity, String title, String message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.stencil__ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).create();
	}
}
