package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.util.CachingLoader;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads one level of the category tree, and loads it again when the type's resources change or
 * are read.
 */
public class CategoryTreeLoader extends CachingLoader<List<ResourceTreeItem>> implements Observer {

	private final ResourcesService resourcesService;
	private final Type type;
	private final String hierarchy;
	private boolean observing;

	public CategoryTreeLoader(Context context, ResourcesService resourcesService, Type type, String hierarchy) {
		super(context);
		this.resourcesService = resourcesService;
		this.type = type;
		this.hierarchy = hierarchy;
	}

	@Override
	public List<ResourceTreeItem> loadInBackground() {
		return resourcesService.getCategoryTree(type, hierarchy);
	}

	@Override
	protected void startObserving() {
		if (!observing) {
			resourcesService.registerObserver(type, this);
			observing = true;
		}
	}

	@Override
	protected void stopObserving() {
		resourcesService.unregisterObserver(type, this);
		observing = false;
	}

	/**
	 * The service tells its observers on the main thread.
	 */
	@Override
	public void update(Observable observable, Object data) {
		onContentChanged();
	}
}
