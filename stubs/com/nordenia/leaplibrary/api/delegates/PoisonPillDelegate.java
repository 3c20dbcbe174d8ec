/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): told when the central server
 * orders a subscriber's data wiped.
 */
package com.nordenia.leaplibrary.api.delegates;

public interface PoisonPillDelegate {
	void execute(String accountCode, String subscriberId);
}
