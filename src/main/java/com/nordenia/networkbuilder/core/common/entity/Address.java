/*
 * A postal address: consumer bill and ship addresses, card billing.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class Address {
	public String Address1;
	public String Address2;
	public String City;
	/** The state's code. */
	public String State;
	public String Zip;
}
