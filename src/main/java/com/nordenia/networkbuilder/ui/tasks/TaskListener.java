/*
 * Callbacks MessengerTask uses to show and dismiss its progress dialog and to deliver the reply.
 */
package com.nordenia.networkbuilder.ui.tasks;

import android.support.v4.app.DialogFragment;

public interface TaskListener {
	public void onDialogShow(final DialogFragment dialog);

	public void onDialogDismis(final DialogFragment dialog);

	public void onResponse(final String messageType, final String message);
}
