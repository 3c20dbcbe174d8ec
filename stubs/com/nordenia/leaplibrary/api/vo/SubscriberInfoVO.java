/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): a subscriber known on this device.
 */
package com.nordenia.leaplibrary.api.vo;

public class SubscriberInfoVO {
	public String subscriberId;
	public String email;
	public String anonymousId;
}
