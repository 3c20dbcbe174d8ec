/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): the error its delegates report.
 */
package com.nordenia.leaplibrary.commons.error;

public class LeapError {

	public int code;
	public String domain;
	public String description;

	public LeapError(int code, String domain) {
		this.code = code;
		this.domain = domain;
	}

	public LeapError(LeapException e) {
		this(e.code, e.domain);
		this.description = e.description;
	}

	@Override
	public String toString() {
		return code + " - " + domain + ": " + description;
	}
}
