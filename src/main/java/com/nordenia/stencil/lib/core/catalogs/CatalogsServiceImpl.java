/*
 * Stores four feeds through FeedModule and rebuilds the catalog list from the assets table on each
 * call, merging in the current subscriber's read marks. Download steps, stored catalog feeds and
 * new read marks each notify the catalog observers with a fresh CatalogsNotification, whose count
 * and unread flag come from re-running that query. Download steps also go to the result receivers.
 */
package com.nordenia.stencil.lib.core.catalogs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.inject.Singleton;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.director.FeedModule;
import com.nordenia.stencil.lib.core.director.MainThreadObservable;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Stores the catalogs feed (assets), the products feed, the price lists feed and the product
 * images feed (assets named after the product's sku with the "-01" suffix). A catalog's type
 * is read from the tokens of its custom4 (separated by ';', a token's value after '='): StartAt
 * (a paged book), Dynamic, BookDynamic, BookProducts, BookResources. A record without a type is a
 * catalog's preview image (FP_<name>.jpglf, or --T--<name>.jpglf for a document): it is stored,
 * not listed.
 */
@Singleton
public class CatalogsServiceImpl extends FeedModule implements CatalogsService {


	/**
	 * Kept apart from the feed observers, so catalog observers only receive catalog notifications.
	 */
	private final Observable catalogsObservable = new MainThreadObservable();

	@Override
	protected Map<String, Uri> getFeeds() {
		StencilContentUri content = new StencilContentUri(context);
		Map<String, Uri> feeds = new LinkedHashMap<String, Uri>();
		// Product images and catalogs both land in the assets table; FeedModule tags each record
		// with its feed id, which is how the catalog query and the wiping tell them apart.
		feeds.put(context.getString(R.string.STENCIL_FEED_PRODUCTS), content.getProductUri());
		feeds.put(context.getString(R.string.STENCIL_FEED_PRICES), content.getPriceUri());
		feeds.put(context.getString(R.string.STENCIL_FEED_PRODUCT_IMAGES), content.getAssetUri());
		feeds.put(context.getString(R.string.STENCIL_FEED_CATALOGS), content.getAssetUri());
		return feeds;
	}

	@Override
	public int getPriority() {
		// Prepared after the commons module, whose priority is 0.
		return 1;
	}

	@Override
	public List<Catalog> getCatalogs() {
		List<String> read = getReadIds();
		List<Catalog> catalogs = new ArrayList<Catalog>();
		// Only the catalogs feed's records with a custom4 are listed, newest update first, so a
		// record with no custom4 is stored but never shown.
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getAssetUri(), ASSET_PROJECTION,
				"feedid=? AND custom4 IS NOT NULL", new String[] { context.getString(R.string.STENCIL_FEED_CATALOGS) }, "updateat DESC");
		while (cursor.moveToNext()) {
			Asset asset = readAsset(cursor);
			List<String> types = getTypes(asset.custom4);
			catalogs.add(Catalog.create(asset, read.contains(asset.assetId), types.contains("Dynamic"), types.contains("BookDynamic"),
					types.contains("BookProducts"), types.contains("BookResources")));
		}
		cursor.close();
		return catalogs;
	}

	@Override
	public Catalog getCatalog(int id) {
		// The id is a position in the list this call rebuilds, not an asset id, so a position
		// taken before a feed update may point at another catalog; out of range it throws.
		return getCatalogs().get(id);
	}

	@Override
	public int countCatalogs() {
		return getCatalogs().size();
	}

	@Override
	public boolean hasUnreadedCatalog() {
		for (Catalog catalog : getCatalogs()) {
			if (!catalog.isReaded()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setAsReaded(String assetId) {
		ContentValues values = new ContentValues();
		values.put("entityId", assetId);
		values.put("subscriberId", getSubscriberId());
		context.getContentResolver().insert(new StencilContentUri(context).getCatalogReadedUri(), values);
		// Sent as finished (1F, no name), so observers redraw with the new unread state without
		// showing a download.
		catalogsObservable.notifyObservers(new CatalogsNotification(countCatalogs(), null, 1F, hasUnreadedCatalog()));
	}

	@Override
	public void registerObserver(Observer observer) {
		catalogsObservable.addObserver(observer);
	}

	@Override
	public void unregisterObserver(Observer observer) {
		catalogsObservable.deleteObserver(observer);
	}

	/**
	 * A catalog's download step goes to the result receivers (UPDATE_PROGRESS with "progress" and
	 * "speed") and to the catalog observers.
	 */
	@Override
	public void downloadProgress(String feedId, String assetId, float progress, int speed) {
		super.downloadProgress(feedId, assetId, progress, speed);
		// Only the catalogs feed's steps are reported here; the superclass has already told the
		// feed observers of every feed's steps.
		if (feedId.equals(context.getString(R.string.STENCIL_FEED_CATALOGS))) {
			Bundle data = new Bundle();
			data.putFloat("progress", progress);
			data.putInt("speed", speed);
			sendToReceivers(UPDATE_PROGRESS, data);
			// The count and unread flag re-query the provider on each step.
			catalogsObservable.notifyObservers(new CatalogsNotification(countCatalogs(), assetId, progress, hasUnreadedCatalog()));
		}
	}

	@Override
	public void feedUpdated(String feedId, List<AssetContentVO> records) {
		// The superclass wipes and stores the records first, so the count sent next already
		// reflects them.
		super.feedUpdated(feedId, records);
		if (feedId.equals(context.getString(R.string.STENCIL_FEED_CATALOGS))) {
			catalogsObservable.notifyObservers(new CatalogsNotification(countCatalogs(), null, 1F, hasUnreadedCatalog()));
		}
	}

	/**
	 * Wipes the feeds' data and what the subscriber has read.
	 */
	@Override
	public void executePoissonPill(String subscriberId) {
		super.executePoissonPill(subscriberId);
		// Read marks are removed only for that subscriber, after the feeds' data is gone.
		context.getContentResolver().delete(new StencilContentUri(context).getCatalogReadedUri(), "subscriberId=?", new String[] { subscriberId });
	}

	private List<String> getReadIds() {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getCatalogReadedUri(), new String[] { "entityId" },
				"subscriberId=?", new String[] { getSubscriberId() }, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	/**
	 * Keeps the name before '=' of each ';' token: "StartAt=3; Dynamic" gives StartAt and Dynamic;
	 * null gives an empty list.
	 */
	private static List<String> getTypes(String custom4) {
		List<String> types = new ArrayList<String>();
		for (String token : Arrays.asList(custom4 == null ? new String[0] : custom4.split(";"))) {
			types.add(token.split("=")[0].trim());
		}
		return types;
	}
}
