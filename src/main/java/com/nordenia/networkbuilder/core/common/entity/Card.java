package com.nordenia.networkbuilder.core.common.entity;

public class Card {
	public double Amount;
	public String Number;
	/** Two digits, "01" to "12". */
	public String ExpirationMonth;
	/** Four digits. */
	public String ExpirationYear;
	public String CardName;
	public String CVV;
	/** The billing address of the card. */
	public Address Address_2;
}
