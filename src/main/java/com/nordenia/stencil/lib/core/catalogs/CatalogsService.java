/*
 * Contract for the catalog store. It covers listing catalogs, looking one up by id, counting them,
 * and tracking read state by asset id. Callers can subscribe Observers for catalog and feed
 * changes and register ResultReceivers for updates.
 */
package com.nordenia.stencil.lib.core.catalogs;

import android.os.ResultReceiver;

import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;

import java.util.List;
import java.util.Observer;

public interface CatalogsService {

	public static final int UPDATE_PROGRESS = 8344;

	public List<Catalog> getCatalogs();

	public Catalog getCatalog(int id);

	public int countCatalogs();

	public boolean hasUnreadedCatalog();

	public void setAsReaded(String assetId);

	public void registerObserver(Observer observer);

	public void unregisterObserver(Observer observer);

	void registerFeedsObserver(Observer observer);

	void unregisterFeedsObserver(Observer observer);


	/**
	 * Read-only snapshot of catalog status: how many there are, any unread, and the name and
	 * progress of a download in flight.
	 */
	interface Notification {

		int getCount();

		String getDownloadingName();

		float getDownloadingPercentage();

		boolean hasUnread();

		boolean isDownloading();

	}

	void registerResultReceiver(ResultReceiver resultReceiver);

	void unRegisterResultReceiver(ResultReceiver resultReceiver);

}
