/*
 * Stand-in for the Mobile Library's messaging module (the maker's SDK, not available).
 */
package com.nordenia.leaplibrary.messaging.api;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;

public class MessagingModuleManager {

	private final MessagingServiceImpl messagingService;

	public MessagingModuleManager(MobileLibraryManager manager) {
		this.messagingService = new MessagingServiceImpl(manager);
	}

	public Object getMessagingService() {
		return messagingService;
	}
}
