/*
 * Stand-in for the Mobile Library's utility service (the maker's SDK, not available).
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;

import java.io.File;

public class UtilityService {

	private final MobileLibraryManager manager;
	private final File central;

	UtilityService(MobileLibraryManager manager, File central) {
		this.manager = manager;
		this.central = central;
	}

	public void checkVersion(String accountCode, String applicationCode, String os, String device, UtilityServiceDelegate delegate) throws LeapException {
		delegate.checkVersionSuccessful();
	}

	public SubscriberInfoVO getLastSubscriberLoggedIn() throws LeapException {
		Profile last = manager.getProfileService().lastProfile();
		if (last == null) {
			return null;
		}
		SubscriberInfoVO info = new SubscriberInfoVO();
		info.subscriberId = last.subscriberId;
		info.email = last.email;
		info.anonymousId = last.anonymousId;
		return info;
	}
}
