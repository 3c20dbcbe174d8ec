/*
 * Stand-in for the app store's purchase and subscription state (billing is not rebuilt): it
 * always answers unpaid, so the app's purchase check stays in force.
 */
package com.nordenia.leaplibrary.api;

public class PurchaseService {

	/**
	 * @return true when the subscriber's purchase has expired or was never made.
	 */
	public boolean isPurchaseExpired(String subscriberId) {
		return true;
	}
}
