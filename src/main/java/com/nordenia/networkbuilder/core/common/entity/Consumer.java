/*
 * A customer as the order form fills it; BillAddress starts as an empty Address, while ShipAddress
 * starts null.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class Consumer {
	public String FirstName;
	public String LastName;
	public String Email;
	public String Phone;
	public String CorporateID;
	public String SubscriptionType;
	public String MemberType;
	public String DeviceType;
	public boolean AcceptConditions;
	public Address BillAddress = new Address();
	public Address ShipAddress;
}
