/*
 * Shows a list of resources as thumbnail rows, from its own copy of whatever swap last received.
 * Each row takes its name from the resource content's custom1 field and its colours from the
 * public isWhiteBG flag, read when the row is drawn. Its image comes from the shared fetcher,
 * which loads it into the row's ImageView.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources of a product or a catalog page as thumbnails with their names. isWhiteBG gives
 * the rows a white background with dark text, for light screens.
 */
public class ResourceItemAdapter extends BaseAdapter {

	/**
	 * Read on each getView, so a change takes effect on rows only as they are next drawn.
	 */
	public boolean isWhiteBG;

	private final List<Resource> resources = new ArrayList<Resource>();
	private final FragmentActivity activity;
	private final ImageFetcherUsingThumbnailGenerator imageFetcher;

	public ResourceItemAdapter(FragmentActivity activity, ImageFetcherUsingThumbnailGenerator imageFetcher) {
		this.activity = activity;
		this.imageFetcher = imageFetcher;
	}

	/**
	 * Shows the given resources instead; null shows none.
	 */
	public void swap(List<Resource> newResources) {
		// Copies the elements into the adapter's own list, so later changes to the caller's list
		// do not show.
		resources.clear();
		if (newResources != null) {
			resources.addAll(newResources);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return resources.size();
	}

	@Override
	public Resource getItem(int position) {
		return resources.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.stencil__item_resource, parent, false);
		}
		Resource resource = getItem(position);
		TextView name = (TextView) convertView.findViewById(R.id.stencil__resource_item_name);
		// Drops the first "Name:" in custom1, so "Name:Price list" shows "Price list", and a value
		// without it shows unchanged.
		name.setText(resource.getContent().custom1.replaceFirst("Name:", ""));
		name.setTextColor(ContextCompat.getColor(activity, isWhiteBG ? R.color.stencil__resource_dark_text : R.color.stencil__resource_light_text));
		// Text colour and background are both set on every bind, since a recycled row may have
		// been drawn with the other setting.
		convertView.setBackgroundColor(ContextCompat.getColor(activity, isWhiteBG ? R.color.stencil__resource_white_bg : R.color.stencil__resource_dark_bg));
		// Requests this resource's thumbnail for the row's image view, so a recycled row gets a
		// new request on each bind.
		imageFetcher.loadImage(resource, (ImageView) convertView.findViewById(R.id.stencil__resource_item_thumbnail));
		return convertView;
	}
}
