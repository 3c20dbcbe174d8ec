package com.nordenia.stencil.lib.core.commons.entity;

/**
 * A key and value of the settings feed.
 */
public class Setting {
	public String key;
	public String value;
}
