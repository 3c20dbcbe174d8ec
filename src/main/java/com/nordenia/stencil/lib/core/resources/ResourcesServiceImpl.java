/*
 * Serves documents and videos, stored as asset rows of two feeds, in category levels taken from a
 * third feed, and keeps each subscriber's reads in two readed tables. FeedModule delivers feed
 * updates and download steps; the overrides here turn them into ResourcesNotification updates for
 * observers kept per Type. Marking a read notifies the resource's own type and DOCUMENT_AND_VIDEO.
 * Selections get their placeholders from getFeedIds, so argument lists hold the feed ids first,
 * then the category or product arguments, in the same order as the SQL.
 */
package com.nordenia.stencil.lib.core.resources;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.inject.Singleton;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.director.FeedModule;
import com.nordenia.stencil.lib.core.director.MainThreadObservable;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Stores the documents feed and the videos feed (assets whose category column holds their
 * category's hierarchy and whose custom2 the '|'-joined skus of their products) and the resource
 * categories feed (assets: assetid the category's id, assetname its name, category its hierarchy).
 * What a subscriber has read is kept in the document and video readed tables.
 */
@Singleton
public class ResourcesServiceImpl extends FeedModule implements ResourcesService {

	/**
	 * Hierarchy value meaning the top level; any other value is matched as a dotted category
	 * chain.
	 */
	private static final String ROOT = "root";


	/**
	 * One observable per Type, DOCUMENT_AND_VIDEO included, filled in the constructor so get never
	 * returns null for a Type.
	 */
	private final Map<Type, Observable> observables = new EnumMap<Type, Observable>(Type.class);

	public ResourcesServiceImpl() {
		for (Type type : Type.values()) {
			observables.put(type, new MainThreadObservable());
		}
	}

	@Override
	protected Map<String, Uri> getFeeds() {
		// All three feeds store into the assets table; the LinkedHashMap keeps the categories feed
		// first in iteration order.
		Uri assets = new StencilContentUri(context).getAssetUri();
		Map<String, Uri> feeds = new LinkedHashMap<String, Uri>();
		feeds.put(context.getString(R.string.STENCIL_FEED_RESOURCE_CATEGORIES), assets);
		feeds.put(context.getString(R.string.STENCIL_FEED_DOCUMENTS), assets);
		feeds.put(context.getString(R.string.STENCIL_FEED_VIDEOS), assets);
		return feeds;
	}

	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public void registerObserver(Type type, Observer observer) {
		observables.get(type).addObserver(observer);
	}

	@Override
	public void unregisterObserver(Type type, Observer observer) {
		observables.get(type).deleteObserver(observer);
	}

	@Override
	public int count(Type type, String hierarchy) {
		// Counts by loading every matching resource, with its read state, not by a SQL count.
		return getResourcesUnder(type, hierarchy).size();
	}

	@Override
	public boolean hasUnreaded(Type type, String hierarchy) {
		return hasUnreaded(getResourcesUnder(type, hierarchy));
	}

	/**
	 * Records the read in the table of the resource's own type, whatever type it is listed under.
	 */
	@Override
	public void setAsReaded(Type type, String assetId) {
		// For DOCUMENT_AND_VIDEO the arguments are {documents feed, videos feed, assetId};
		// placeholders(2) gives "?,?" and the last argument fills assetid=?.
		List<String> args = new ArrayList<String>(getFeedIds(type));
		args.add(assetId);
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getAssetUri(), new String[] { "feedid" },
				"feedid IN (" + placeholders(args.size() - 1) + ") AND assetid=?", args.toArray(new String[args.size()]), null);
		// Only the first matching row decides the type; an asset id absent from the type's feeds
		// is neither recorded nor reported to any observer.
		Type own = cursor.moveToNext() ? getType(cursor.getString(0)) : null;
		cursor.close();
		if (own == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("entityId", assetId);
		values.put("subscriberId", getSubscriberId());
		context.getContentResolver().insert(getReadedUri(own), values);
		// The own type and the combined type are notified; observers of the other single type are
		// not.
		observables.get(own).notifyObservers(assetId);
		observables.get(Type.DOCUMENT_AND_VIDEO).notifyObservers(assetId);
	}

	@Override
	public String getCategoryNameByHierarchy(Type type, String hierarchy) {
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getAssetUri(), new String[] { "assetname" },
				"feedid=? AND category=?", new String[] { getCategoriesFeedId(), hierarchy }, null);
		String name = cursor.moveToNext() ? cursor.getString(0) : null;
		cursor.close();
		return name;
	}

	@Override
	public List<ResourceTreeItem> getCategoryTree(Type type, String hierarchy) {
		List<ResourceTreeItem> items = new ArrayList<ResourceTreeItem>();
		String selection;
		String[] args;
		// At root, categories without a dot are the top level; elsewhere a child is the hierarchy
		// plus one more dotted id. E.g. "400" matches "400.1" but neither "400.1.2" nor "4001".
		if (ROOT.equals(hierarchy)) {
			selection = "feedid=? AND category NOT LIKE '%.%'";
			args = new String[] { getCategoriesFeedId() };
		} else {
			selection = "feedid=? AND category LIKE ? AND category NOT LIKE ?";
			args = new String[] { getCategoriesFeedId(), hierarchy + ".%", hierarchy + ".%.%" };
		}
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getAssetUri(),
				new String[] { "assetid", "assetname", "category" }, selection, args, "category");
		while (cursor.moveToNext()) {
			Category category = Category.create(cursor.getString(0), cursor.getString(1), cursor.getString(2));
			List<Resource> resources = getResourcesUnder(type, category.getHierarchy());
			// A subcategory is listed only when it or a category below it holds a resource of the
			// type; the first of these, the newest by updateat, stands for it.
			if (!resources.isEmpty()) {
				ResourceTreeItem item = new ResourceTreeItem();
				item.type = ItemType.ITEM_CATEGORY;
				item.category = category;
				item.resource = resources.get(0);
				item.unreaded = hasUnreaded(resources);
				items.add(item);
			}
		}
		cursor.close();

		// Then come the category's own resources, matched exactly; at root this finds only
		// resources whose category column is literally "root".
		List<String> resourceArgs = new ArrayList<String>(getFeedIds(type));
		resourceArgs.add(hierarchy);
		for (Resource resource : queryResources("feedid IN (" + placeholders(resourceArgs.size() - 1) + ") AND category=?", resourceArgs)) {
			ResourceTreeItem item = new ResourceTreeItem();
			item.type = ItemType.ITEM_RESOURCE;
			item.resource = resource;
			item.unreaded = !resource.isReaded();
			items.add(item);
		}
		return items;
	}

	@Override
	public List<Resource> getResources(String category, String selection, String[] selectionArgs) {
		// One raw SQL statement; the columns must stay in this order because readResources reads
		// the feed id right after ASSET_PROJECTION.
		StringBuilder query = new StringBuilder("SELECT DISTINCT ");
		for (String column : ASSET_PROJECTION) {
			query.append("assets.").append(column).append(", ");
		}
		query.append("assets.feedid").append(fromProductResources(selection));
		// Argument order follows the SQL: the categories feed id, the two resource feed ids, the
		// caller's arguments, then the category name.
		List<String> args = productResourcesArgs(selectionArgs);
		// With a null category every row is kept, including resources with no category row, which
		// the left join leaves with a null name.
		if (category != null) {
			query.append(" AND categories.assetname=?");
			args.add(category);
		}
		query.append(" ORDER BY assets.updateat DESC");
		return readResources(context.getContentResolver().query(new StencilContentUri(context).getRawQueryUri(), null, query.toString(),
				args.toArray(new String[args.size()]), null));
	}

	@Override
	public List<String> getCategories(String selection, String[] selectionArgs) {
		List<String> args = productResourcesArgs(selectionArgs);
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getRawQueryUri(), null,
				"SELECT DISTINCT categories.assetname, categories.category" + fromProductResources(selection)
						+ " AND categories.assetname IS NOT NULL ORDER BY categories.category",
				args.toArray(new String[args.size()]), null);
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// Names are deduplicated in hierarchy order, since one name can appear under several
			// hierarchies.
			if (!names.contains(cursor.getString(0))) {
				names.add(cursor.getString(0));
			}
		}
		cursor.close();
		return names;
	}

	/**
	 * A resource's download step goes to the result receivers (UPDATE_PROGRESS) and to the
	 * observers of its type.
	 */
	@Override
	public void downloadProgress(String feedId, String assetId, float progress, int speed) {
		// FeedModule's own handling runs first; only the documents and videos feeds go on to
		// notify.
		super.downloadProgress(feedId, assetId, progress, speed);
		Type type = getType(feedId);
		if (type != null) {
			ResourcesNotification notification = new ResourcesNotification(type.name(), progress);
			Bundle data = new Bundle();
			data.putSerializable("progress", notification);
			data.putInt("speed", speed);
			sendToReceivers(UPDATE_PROGRESS, data);
			observables.get(type).notifyObservers(notification);
			observables.get(Type.DOCUMENT_AND_VIDEO).notifyObservers(notification);
		}
	}

	@Override
	public void feedUpdated(String feedId, List<AssetContentVO> records) {
		super.feedUpdated(feedId, records);
		Type type = getType(feedId);
		// Every feed's update, the categories feed included, is reported as complete (1) to every
		// observable; a non-resource feed is named DOCUMENT_AND_VIDEO.
		ResourcesNotification notification = new ResourcesNotification(type == null ? Type.DOCUMENT_AND_VIDEO.name() : type.name(), 1F);
		for (Observable observable : observables.values()) {
			observable.notifyObservers(notification);
		}
	}

	/**
	 * Wipes the feeds' data and what the subscriber has read.
	 */
	@Override
	public void executePoissonPill(String subscriberId) {
		// Only DOCUMENT and VIDEO have readed tables; getReadedUri would send DOCUMENT_AND_VIDEO
		// to the video table.
		super.executePoissonPill(subscriberId);
		for (Type type : Arrays.asList(Type.DOCUMENT, Type.VIDEO)) {
			context.getContentResolver().delete(getReadedUri(type), "subscriberId=?", new String[] { subscriberId });
		}
	}

	/**
	 * The resources of the type in the category and in the categories below it.
	 */
	private List<Resource> getResourcesUnder(Type type, String hierarchy) {
		List<String> args = new ArrayList<String>(getFeedIds(type));
		// E.g. VIDEO under "400" gives "feedid IN (?) AND (category=? OR category LIKE ?)" with
		// {videos feed, "400", "400.%"}.
		String selection = "feedid IN (" + placeholders(args.size()) + ")";
		if (ROOT.equals(hierarchy)) {
			// At root every resource that has a category counts.
			selection += " AND category IS NOT NULL";
		} else {
			selection += " AND (category=? OR category LIKE ?)";
			args.add(hierarchy);
			args.add(hierarchy + ".%");
		}
		return queryResources(selection, args);
	}

	private List<Resource> queryResources(String selection, List<String> args) {
		// Appends feedid as the column after ASSET_PROJECTION, the position readResources reads it
		// from.
		String[] projection = Arrays.copyOf(ASSET_PROJECTION, ASSET_PROJECTION.length + 1);
		projection[ASSET_PROJECTION.length] = "feedid";
		return readResources(context.getContentResolver().query(new StencilContentUri(context).getAssetUri(), projection, selection,
				args.toArray(new String[args.size()]), "updateat DESC"));
	}

	/**
	 * Reads rows of ASSET_PROJECTION followed by the feed id. A document's thumbnail is made from
	 * its preview image, "--T--&lt;name&gt;.jpglf" next to its file; a video's from the video.
	 */
	private List<Resource> readResources(Cursor cursor) {
		// The read sets are loaded once per call, so the check for each row is a set lookup.
		Set<String> readDocuments = getReadIds(Type.DOCUMENT);
		Set<String> readVideos = getReadIds(Type.VIDEO);
		List<Resource> resources = new ArrayList<Resource>();
		while (cursor.moveToNext()) {
			Asset asset = readAsset(cursor);
			Type type = getType(cursor.getString(ASSET_PROJECTION.length));
			String preview = asset.contentPath;
			if (type == Type.DOCUMENT && asset.contentPath != null) {
				int index = asset.assetId.lastIndexOf('.');
				String name = index < 0 ? asset.assetId : asset.assetId.substring(0, index);
				// E.g. asset id "guide.pdf" stored at /x/guide.pdf gives the preview
				// /x/--T--guide.jpglf.
				preview = new File(new File(asset.contentPath).getParentFile(), "--T--" + name + ".jpglf").getPath();
			}
			// Any row whose type is not DOCUMENT is looked up among the video reads.
			boolean readed = (type == Type.DOCUMENT ? readDocuments : readVideos).contains(asset.assetId);
			resources.add(Resource.create(type, asset, readed, asset.contentPath, preview));
		}
		cursor.close();
		return resources;
	}

	/**
	 * The resources joined to the products whose sku their custom2 lists, with their category.
	 * Its arguments are those of productResourcesArgs.
	 */
	private static String fromProductResources(String selection) {
		// Wrapping custom2 and the sku in '|' makes LIKE match whole skus: custom2 "A1|B2" matches
		// sku "B2" but not "B". The IN list has exactly two placeholders, one for each id
		// getFeedIds(DOCUMENT_AND_VIDEO) returns.
		return " FROM assets INNER JOIN products ON ('|' || assets.custom2 || '|') LIKE ('%|' || products.sku || '|%')"
				+ " LEFT JOIN assets AS categories ON categories.feedid=? AND categories.category=assets.category"
				+ " WHERE assets.feedid IN (?,?) AND (" + selection + ")";
	}

	private List<String> productResourcesArgs(String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		args.add(getCategoriesFeedId());
		args.addAll(getFeedIds(Type.DOCUMENT_AND_VIDEO));
		// Null caller arguments add nothing, so the selection must then hold no placeholders.
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args;
	}

	private static boolean hasUnreaded(List<Resource> resources) {
		for (Resource resource : resources) {
			if (!resource.isReaded()) {
				return true;
			}
		}
		return false;
	}

	private Set<String> getReadIds(Type type) {
		Set<String> ids = new HashSet<String>();
		Cursor cursor = context.getContentResolver().query(getReadedUri(type), new String[] { "entityId" }, "subscriberId=?",
				new String[] { getSubscriberId() }, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	private Uri getReadedUri(Type type) {
		StencilContentUri content = new StencilContentUri(context);
		return type == Type.DOCUMENT ? content.getDocumentUri() : content.getVideoUri();
	}

	private List<String> getFeedIds(Type type) {
		List<String> feeds = new ArrayList<String>();
		// VIDEO yields only the videos feed, DOCUMENT only the documents feed, and
		// DOCUMENT_AND_VIDEO both, documents first.
		if (type != Type.VIDEO) {
			feeds.add(context.getString(R.string.STENCIL_FEED_DOCUMENTS));
		}
		if (type != Type.DOCUMENT) {
			feeds.add(context.getString(R.string.STENCIL_FEED_VIDEOS));
		}
		return feeds;
	}

	/**
	 * @return the type of a resource feed, null for any other feed.
	 */
	private Type getType(String feedId) {
		// feedId must not be null, because equals is called on it.
		if (feedId.equals(context.getString(R.string.STENCIL_FEED_DOCUMENTS))) {
			return Type.DOCUMENT;
		}
		return feedId.equals(context.getString(R.string.STENCIL_FEED_VIDEOS)) ? Type.VIDEO : null;
	}

	private String getCategoriesFeedId() {
		return context.getString(R.string.STENCIL_FEED_RESOURCE_CATEGORIES);
	}

	/**
	 * A count of 3 gives "?,?,?"; a count of zero gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			result.append(i == 0 ? "?" : ",?");
		}
		return result.toString();
	}
}
