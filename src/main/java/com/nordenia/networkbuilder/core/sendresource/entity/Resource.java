package com.nordenia.networkbuilder.core.sendresource.entity;

import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

/**
 * A shared file as a share request names it: its asset id, the feed type it comes from and its
 * title.
 */
public class Resource {
	private String assetId;
	private String type;
	private String name;

	public Resource(ResourceTreeItem item) {
		assetId = item.resource.getContent().assetId;
		type = item.resource.getType().name();
		name = item.resource.getContent().custom1.replaceFirst("Name:", "");
	}

	public String getAssetId() {
		return assetId;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
