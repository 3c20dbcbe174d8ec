/*
 * Reports whether a start succeeded or failed with an error.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface StartCallback {

	void startSuccess();

	void startFailed(LeapError error);
}
