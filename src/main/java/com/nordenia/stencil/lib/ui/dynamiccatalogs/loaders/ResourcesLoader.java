package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.util.CachingLoader;

import java.util.List;

/**
 * Loads the resources of the products a selection matches, only those of one category when the
 * category is not null.
 */
public class ResourcesLoader extends CachingLoader<List<Resource>> {

	private final String mCategory;
	private final ResourcesService mResourcesService;
	private final String mSelection;
	private final String[] mSelectionArgs;

	/**
	 * The products of a catalog page and of the next one, the two pages shown together.
	 */
	public ResourcesLoader(Context context, String category, ResourcesService resourcesService,
			String catalogId, int page) {
		this(context, category, resourcesService, "products.catalogId=? AND products.catalogPage in (?,?)",
				new String[] { catalogId, String.valueOf(page), String.valueOf(page + 1) });
	}

	public ResourcesLoader(Context context, String category, ResourcesService resourcesService,
			String selection, String[] selectionArgs) {
		super(context);
		mCategory = category;
		mResourcesService = resourcesService;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
	}

	@Override
	public List<Resource> loadInBackground() {
		return mResourcesService.getResources(mCategory, mSelection, mSelectionArgs);
	}
}
