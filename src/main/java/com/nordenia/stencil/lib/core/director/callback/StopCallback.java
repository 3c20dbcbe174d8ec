/*
 * Reports whether a stop succeeded or failed with an error.
 */
package com.nordenia.stencil.lib.core.director.callback;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface StopCallback {

	void stopSucessful();

	void stopFailed(LeapError error);
}
