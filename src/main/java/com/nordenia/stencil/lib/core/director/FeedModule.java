package com.nordenia.stencil.lib.core.director;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedDelegate;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A module that subscribes to feeds of the Mobile Library when prepared and stores what arrives:
 * an asset feed's records in the assets table under the feed id, any other feed's records in its
 * own table, replacing what was there. Feed observers are told the feed id of each download step
 * and stored feed, and null when a reconciliation has finished.
 */
public abstract class FeedModule implements Module, FeedDelegate {

	@Inject
	protected Context context;
	@Inject
	protected FeedingModuleManager feedingModuleManager;
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	protected final Observable feedsObservable = new MainThreadObservable();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<ResultReceiver> receivers = new CopyOnWriteArrayList<ResultReceiver>();

	/** The columns that readAsset reads, in its order. */
	protected static final String[] ASSET_PROJECTION = { "assetid", "assetname", "contentpath", "custom1", "custom4", "creationdate", "updateat" };

	/**
	 * @return the feed ids this module stores, each with the URI of its table.
	 */
	protected abstract Map<String, Uri> getFeeds();

	@Override
	public void prepare() {
		for (String feedId : getFeeds().keySet()) {
			feedingModuleManager.getFeedService().subscribe(feedId, this);
		}
	}

	@Override
	public void feedUpdated(String feedId, List<AssetContentVO> records) {
		Uri uri = getFeeds().get(feedId);
		ContentValues[] values = new ContentValues[records.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = records.get(i).getValues();
			if (isAssetFeed(uri)) {
				values[i].put("feedid", feedId);
			}
		}
		wipe(feedId);
		context.getContentResolver().bulkInsert(uri, values);
		feedsObservable.notifyObservers(feedId);
	}

	@Override
	public void downloadProgress(String feedId, String assetId, float progress, int speed) {
		feedsObservable.notifyObservers(feedId);
	}

	public void registerResultReceiver(ResultReceiver resultReceiver) {
		receivers.add(resultReceiver);
	}

	public void unRegisterResultReceiver(ResultReceiver resultReceiver) {
		receivers.remove(resultReceiver);
	}

	/**
	 * Sends a download step to the result receivers, from the main thread, since they update views.
	 */
	protected void sendToReceivers(final int resultCode, final Bundle data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ResultReceiver receiver : receivers) {
					receiver.send(resultCode, data);
				}
			}
		});
	}

	public void registerFeedsObserver(Observer observer) {
		feedsObservable.addObserver(observer);
	}

	public void unregisterFeedsObserver(Observer observer) {
		feedsObservable.deleteObserver(observer);
	}

	/**
	 * Wipes what the module's feeds stored.
	 */
	@Override
	public void executePoissonPill(String subscriberId) {
		for (String feedId : getFeeds().keySet()) {
			wipe(feedId);
		}
	}

	@Override
	public void notifyLogin(String subscriberId) {
	}

	private void wipe(String feedId) {
		Uri uri = getFeeds().get(feedId);
		if (isAssetFeed(uri)) {
			context.getContentResolver().delete(uri, "feedid=?", new String[] { feedId });
		} else {
			context.getContentResolver().delete(uri, null, null);
		}
	}

	/**
	 * Reads the asset at the cursor's row, queried with ASSET_PROJECTION.
	 */
	protected static Asset readAsset(Cursor cursor) {
		Asset asset = new Asset();
		asset.assetId = cursor.getString(0);
		asset.assetname = cursor.getString(1);
		asset.contentPath = cursor.getString(2);
		asset.custom1 = cursor.getString(3);
		asset.custom4 = cursor.getString(4);
		asset.creationDate = cursor.isNull(5) ? null : new Date(cursor.getLong(5));
		asset.updateAt = cursor.isNull(6) ? null : new Date(cursor.getLong(6));
		return asset;
	}

	/**
	 * @return the signed-in subscriber, or "" when nobody is signed in.
	 */
	protected String getSubscriberId() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			return profile == null ? "" : profile.subscriberId;
		} catch (LeapException e) {
			return "";
		}
	}

	private boolean isAssetFeed(Uri uri) {
		return uri.equals(new StencilContentUri(context).getAssetUri());
	}
}
