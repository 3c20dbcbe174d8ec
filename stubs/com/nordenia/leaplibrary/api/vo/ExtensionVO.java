/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): a named value a member's
 * profile carries (profiles.json "extensions").
 */
package com.nordenia.leaplibrary.api.vo;

public class ExtensionVO {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
