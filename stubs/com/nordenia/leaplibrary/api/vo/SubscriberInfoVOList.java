/*
 * Stand-in for the Mobile Library (the maker's SDK, not available): the local profiles.
 */
package com.nordenia.leaplibrary.api.vo;

import java.util.ArrayList;

public class SubscriberInfoVOList extends ArrayList<SubscriberInfoVO> {
}
