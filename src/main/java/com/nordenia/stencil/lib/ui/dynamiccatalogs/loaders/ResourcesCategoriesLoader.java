package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;

import java.util.List;

/**
 * Loads the names of the categories of the resources of a catalog page or of a product.
 */
public class ResourcesCategoriesLoader extends AsyncTaskLoader<List<String>> {

	private final ResourcesService mResourcesService;
	private final String mSelection;
	private final String[] mSelectionArgs;
	private List<String> mCategories;

	/**
	 * The products of a catalog page and of the next one, the two pages shown together.
	 */
	public ResourcesCategoriesLoader(Context context, ResourcesService resourcesService, String catalogId, int page) {
		this(context, resourcesService, "products.catalogId=? AND products.catalogPage in (?,?)",
				new String[] { catalogId, String.valueOf(page), String.valueOf(page + 1) });
	}

	public ResourcesCategoriesLoader(Context context, ResourcesService resourcesService, String catalogId, String sku) {
		this(context, resourcesService, "products.catalogId=? AND products.sku=?", new String[] { catalogId, sku });
	}

	private ResourcesCategoriesLoader(Context context, ResourcesService resourcesService, String selection,
			String[] selectionArgs) {
		super(context);
		mResourcesService = resourcesService;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
	}

	@Override
	public List<String> loadInBackground() {
		return mResourcesService.getCategories(mSelection, mSelectionArgs);
	}

	@Override
	public void deliverResult(List<String> data) {
		mCategories = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCategories != null) {
			deliverResult(mCategories);
		}
		if (takeContentChanged() || mCategories == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		mCategories = null;
	}
}
