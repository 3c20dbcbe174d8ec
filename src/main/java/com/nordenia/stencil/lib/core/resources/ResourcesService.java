package com.nordenia.stencil.lib.core.resources;

import android.os.ResultReceiver;

import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.util.List;
import java.util.Observer;

/**
 * The resources (documents and videos) in their category hierarchy, with what the current
 * subscriber has read. A hierarchy is a category's dotted chain of ids ("400.1"); "root" stands
 * for the top.
 */
public interface ResourcesService {

	/** Result code of a resource feed's download step: "progress" (ResourcesNotification), "speed". */
	public static final int UPDATE_PROGRESS = 8345;

	/**
	 * Observers of a type are told when its resources change or are read.
	 */
	void registerObserver(Type type, Observer observer);

	void unregisterObserver(Type type, Observer observer);

	void registerFeedsObserver(Observer observer);

	void unregisterFeedsObserver(Observer observer);

	void registerResultReceiver(ResultReceiver resultReceiver);

	void unRegisterResultReceiver(ResultReceiver resultReceiver);

	/**
	 * @return the number of resources of the type in the category and below.
	 */
	int count(Type type, String hierarchy);

	/**
	 * @return whether a resource of the type in the category or below is unread.
	 */
	boolean hasUnreaded(Type type, String hierarchy);

	void setAsReaded(Type type, String assetId);

	String getCategoryNameByHierarchy(Type type, String hierarchy);

	/**
	 * @return one level: the subcategories holding resources of the type, then the category's own
	 *         resources.
	 */
	List<ResourceTreeItem> getCategoryTree(Type type, String hierarchy);

	/**
	 * @return the resources of the products that the selection (on the products table, e.g.
	 *         "products.catalogId=? AND products.sku=?") matches, only those of the category
	 *         named so when it is not null.
	 */
	List<Resource> getResources(String category, String selection, String[] selectionArgs);

	/**
	 * @return the names of the categories of the resources of the products that the selection
	 *         matches.
	 */
	List<String> getCategories(String selection, String[] selectionArgs);
}
