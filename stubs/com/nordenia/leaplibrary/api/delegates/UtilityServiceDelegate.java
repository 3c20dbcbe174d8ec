/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): utility service results.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

public interface UtilityServiceDelegate {
	void isDeviceInUseSuccessful(boolean isDeviceInUse);
	void isDeviceInUseFailed(LeapError error);
	void getTermsURLSuccessful(String termsUrl);
	void getTermsURLFailed(LeapError error);
	void getBaseURLSuccessful(String baseUrl);
	void getBaseURLFailed(LeapError error);
	void checkVersionSuccessfulILocalVersionIsMinor(boolean isAppUpdated, boolean isAppKilled, LeapException leapException);
	void checkVersionSuccessful();
	void checkVersionFailed(LeapError error);
	void registerPushTokenSuccesful();
	void registerPushTokenFailed(LeapError error);
}
