package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads one level of the category tree, and loads it again when the type's resources change or
 * are read.
 */
public class CategoryTreeLoader extends AsyncTaskLoader<List<ResourceTreeItem>> implements Observer {

	private final ResourcesService resourcesService;
	private final Type type;
	private final String hierarchy;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private List<ResourceTreeItem> items;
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
	public void deliverResult(List<ResourceTreeItem> data) {
		items = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (!observing) {
			resourcesService.registerObserver(type, this);
			observing = true;
		}
		if (items != null) {
			deliverResult(items);
		}
		if (takeContentChanged() || items == null) {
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
		resourcesService.unregisterObserver(type, this);
		observing = false;
		items = null;
	}

	@Override
	public void update(Observable observable, Object data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onContentChanged();
			}
		});
	}
}
