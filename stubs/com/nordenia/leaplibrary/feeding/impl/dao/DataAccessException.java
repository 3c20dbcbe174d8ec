/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): a failure of the feeds' storage.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

public class DataAccessException extends Exception {

	public DataAccessException(String message) {
		super(message);
	}
}
