package com.nordenia.stencil.lib.ui.util;

public class NameUtils {

	/**
	 * Turns a catalog id into a title: dashes and underscores become spaces and each word starts
	 * upper case, so "spring-sale_2024" gives "Spring Sale 2024".
	 */
	public static String beautifyCatalogName(String name) {
		StringBuilder result = new StringBuilder();
		for (String word : name.replace('-', ' ').replace('_', ' ').trim().split(" +")) {
			if (word.length() > 0) {
				if (result.length() > 0) {
					result.append(' ');
				}
				result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return result.toString();
	}
}
