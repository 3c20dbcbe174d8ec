package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.ui.util.CachingLoader;

import java.util.List;

/**
 * Loads the names of the categories of the resources of a catalog page or of a product.
 */
public class ResourcesCategoriesLoader extends CachingLoader<List<String>> {

	private final ResourcesService mResourcesService;
	private final String mSelection;
	private final String[] mSelectionArgs;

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
}
