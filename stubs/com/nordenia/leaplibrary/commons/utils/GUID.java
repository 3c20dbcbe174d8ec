/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): a message id made from a
 * 32-bit seed and random bits.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.util.UUID;

public class GUID {

	private final UUID uuid;

	public GUID(long seed) {
		this.uuid = new UUID(seed, UUID.randomUUID().getLeastSignificantBits());
	}

	@Override
	public String toString() {
		return uuid.toString();
	}
}
