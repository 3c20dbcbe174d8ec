package com.nordenia.networkbuilder.core.enroll.entity;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;

/**
 * An enrollment as it is sent with "CCSubmitEnroll", and the server's reply, which gives
 * Consultant.EnrolleeID or a ResponseStatus message.
 */
public class SubmitEnroll {
	public ConsultantData Consultant = new ConsultantData();
	public Payment Payment;
	/** The enrollee's first order. */
	public SubmitOrder.OrderData InitialOrder = new SubmitOrder.OrderData();
	public OrderTotal OrderTotal;

	public static class ConsultantData {
		public ResponseStatus ResponseStatus;
		public String EnrolleeID;
		public String CorporateID;
		public String FirstName;
		public String LastName;
		public String Email;
		public String Phone;
		public String DeviceType;
		public String SubscriptionType;
		public String MemberType;
		public boolean AcceptConditions;
		public Address BillAddress;
		public Address ShipAddress;
	}
}
