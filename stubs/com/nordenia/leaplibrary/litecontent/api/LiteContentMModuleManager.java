/*
 * Stand-in for the Mobile Library's lite-content module (the maker's SDK, not available): finds
 * a feed's downloaded files.
 */
package com.nordenia.leaplibrary.litecontent.api;

import android.content.ContentValues;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;

import java.io.File;

public class LiteContentMModuleManager {

	private final MobileLibraryManager manager;

	public LiteContentMModuleManager(MobileLibraryManager manager) {
		this.manager = manager;
	}

	public LiteContentMModuleManager getLiteContentMService() {
		return this;
	}

	/**
	 * @return the downloaded file of the feed named so, or null when it is not in app storage.
	 */
	public AssetContentVO getAsset(String feedId, String name) throws LeapException {
		File folder = manager.getFeedService().getFeedFolder(feedId);
		File file = folder == null ? null : new File(folder, name);
		if (file == null || !file.isFile()) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("assetid", name);
		values.put("contentpath", file.getAbsolutePath());
		return new AssetContentVO(feedId, values);
	}
}
