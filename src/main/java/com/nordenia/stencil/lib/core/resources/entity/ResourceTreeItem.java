package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.resources.ItemType;

/**
 * A row of a category level. A category row's resource is the first resource under it (its
 * thumbnail is made from it) or null; unreaded tells whether something under it, or the resource
 * itself, is unread.
 */
public class ResourceTreeItem {
	public ItemType type;
	public Category category;
	public Resource resource;
	public boolean unreaded;
}
