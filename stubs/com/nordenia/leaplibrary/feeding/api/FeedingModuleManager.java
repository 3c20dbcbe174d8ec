/*
 * Stand-in for the Mobile Library's feeding module (the maker's SDK, not available).
 */
package com.nordenia.leaplibrary.feeding.api;

import com.nordenia.leaplibrary.api.MobileLibraryManager;

public class FeedingModuleManager {

	private final MobileLibraryManager manager;

	public FeedingModuleManager(MobileLibraryManager manager) {
		this.manager = manager;
	}

	public FeedService getFeedService() {
		return manager.getFeedService();
	}
}
