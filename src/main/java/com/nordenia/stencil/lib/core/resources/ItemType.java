package com.nordenia.stencil.lib.core.resources;

/**
 * What a row of a category level holds: a subcategory or a resource.
 */
public enum ItemType {
	ITEM_CATEGORY, ITEM_RESOURCE
}
