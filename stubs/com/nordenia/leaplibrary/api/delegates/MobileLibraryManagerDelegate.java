/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): startup and shutdown results.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

public interface MobileLibraryManagerDelegate {
	void startupSuccessful();
	void startupFailed(LeapError error);
	void shutdownSuccessful();
	void shutdownFailed(LeapError error);
	void startupDetectedNonCriticalError(LeapError error);
}
