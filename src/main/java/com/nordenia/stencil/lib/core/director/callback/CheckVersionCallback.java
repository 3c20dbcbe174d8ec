/*
 * Reports a version check's outcome: an update with kill flag, message and url, no update, or a
 * failure with its error.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface CheckVersionCallback {

	void sendCheckVersionSuccessfulWithUpdate(boolean isAppKilled, String message, String url);

	void sendCheckVersionSuccessfulWithoutUpdate();

	void sendCheckVersionFailed(LeapError error);
}
