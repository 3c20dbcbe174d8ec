package com.nordenia.stencil.lib.core.authenticator;

import com.nordenia.leaplibrary.commons.error.LeapException;

import java.util.List;

/**
 * Sign-in data of the Mobile Library's profiles and the app's purchase state.
 */
public interface AuthenticatorService {

	/**
	 * @return true when the purchase or subscription has expired and the user must be told.
	 */
	boolean validatePurchaseExpiration();

	/**
	 * @return the users that have signed in on this device.
	 */
	List<String> localUsers() throws LeapException;
}
