/*
 * Gets a GatewayTask's progress dialog to show and then dismiss, and the gateway's parsed reply
 * with its transaction type.
 */
package com.nordenia.networkbuilder.core.cashcarry.task;

import android.support.v4.app.DialogFragment;

import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;

public interface GatewayListener {
	void onDialogShow(DialogFragment dialog);

	void onDialogDismis(DialogFragment dialog);

	/**
	 * @param transType "Auth", "Force" or "Void"
	 */
	void onResponse(String transType, ResponseGateway response);
}
