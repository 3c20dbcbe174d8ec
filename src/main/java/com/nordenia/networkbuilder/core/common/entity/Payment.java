/*
 * How an order is paid: cash, any cards, and the reply status.
 */
package com.nordenia.networkbuilder.core.common.entity;

import java.util.List;

public class Payment {
	public Cash Cash;
	public List<Card> Cards;
	public String CorporateID;
	public ResponseStatus ResponseStatus;
}
