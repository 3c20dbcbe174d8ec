/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): one record of a feed. Its
 * values are the record's JSON keys in the central folder (the columns of the app's table); for an
 * asset whose file was downloaded, getContentPath() is the copy in app storage.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import android.content.ContentValues;

public class AssetContentVO {

	private final String feedId;
	private final ContentValues values;

	public AssetContentVO(String feedId, ContentValues values) {
		this.feedId = feedId;
		this.values = values;
	}

	public String getFeedId() {
		return feedId;
	}

	public ContentValues getValues() {
		return values;
	}

	public String getContentPath() {
		return values.getAsString("contentpath");
	}
}
