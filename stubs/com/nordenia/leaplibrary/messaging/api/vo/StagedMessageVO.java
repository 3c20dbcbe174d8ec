/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): the central server's reply to
 * a message.
 */
package com.nordenia.leaplibrary.messaging.api.vo;

public class StagedMessageVO {

	private final String message;

	public StagedMessageVO(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
