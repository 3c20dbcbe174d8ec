package com.nordenia.stencil.lib.core.resources.entity;

/**
 * A resource category. Its hierarchy is the dotted chain of ids from the top ("400.1.2"); the path
 * is the display path of names a screen builds for it, at first its own name (a menu item's
 * category is shown under the item's title).
 */
public class Category {
	private String id;
	private String name;
	private String hierarchy;
	private String path;

	public static Category create(String id, String name, String hierarchy) {
		Category result = new Category();
		result.id = id;
		result.name = name;
		result.hierarchy = hierarchy;
		result.path = name;
		return result;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
