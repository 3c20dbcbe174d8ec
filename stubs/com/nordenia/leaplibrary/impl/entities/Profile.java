/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): a signed-in subscriber.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;

import java.util.List;

public class Profile {
	public String subscriberId;
	public String email;
	public String firstName;
	public String lastName;
	public String anonymousId;
	public List<ExtensionVO> extensions;
}
