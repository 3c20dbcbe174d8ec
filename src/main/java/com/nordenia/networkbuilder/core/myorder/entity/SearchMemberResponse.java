/*
 * A member search's reply: the matching consumers as a list.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.nordenia.networkbuilder.core.common.entity.Consumer;

import java.util.List;

public class SearchMemberResponse {
	public List<Consumer> Consumers;
}
