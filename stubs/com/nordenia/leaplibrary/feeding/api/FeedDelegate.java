/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): told of a subscribed feed's
 * downloads and of its records once they are all in app storage.
 */
package com.nordenia.leaplibrary.feeding.api;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;

import java.util.List;

public interface FeedDelegate {

	/**
	 * @param progress 0..1 of the feed's files copied so far; speed in KB/s.
	 */
	void downloadProgress(String feedId, String assetId, float progress, int speed);

	/**
	 * The feed's records, all of them, after its files are downloaded.
	 */
	void feedUpdated(String feedId, List<AssetContentVO> records);
}
