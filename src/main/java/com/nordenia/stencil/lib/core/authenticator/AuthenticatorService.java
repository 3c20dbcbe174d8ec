package com.nordenia.stencil.lib.core.authenticator;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;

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

	/**
	 * @return the buyer types of the catalog's products, joined with '|'.
	 */
	String getDiscriminators(String catalogId);

	/**
	 * @return the profile's extension of that name, or null.
	 */
	ExtensionVO getExtension(Profile profile, String name);
}
