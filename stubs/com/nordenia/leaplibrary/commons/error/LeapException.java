/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): the checked error its services throw.
 */
package com.nordenia.leaplibrary.commons.error;

public class LeapException extends Exception {

	public int code;
	public String domain;
	public String description;

	public LeapException(int code, String domain, String description) {
		super(description);
		this.code = code;
		this.domain = domain;
		this.description = description;
	}
}
