package com.nordenia.networkbuilder.core.myorder.entity;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;

import java.util.ArrayList;
import java.util.List;

/**
 * An order as it is sent to the server ("CCCalculateOrder", "CCSubmitOrder"), and the server's
 * reply to "CCSubmitOrder", which gives Order.OrderID or a Payment.ResponseStatus message.
 */
public class SubmitOrder {
	public Payment Payment;
	public Consumer Consumer = new Consumer();
	public OrderTotal OrderTotal;
	public OrderData Order = new OrderData();

	public static class OrderData {
		public String OrderID;
		public String SponsorID;
		public String CorporateID;
		public String FirstName;
		public String LastName;
		public String Email;
		public String Phone;
		public String PriceType;
		public String OrderType;
		public Address BillingAddress;
		public Address ShippingAddress;
		public List<OrderItem> OrderItems = new ArrayList<OrderItem>();
		/** The subtotal the seller set for the cart. */
		public double ModifiedSubtotal;
		/** The sum of the cart's lines at their original prices. */
		public double Subtotal;
	}
}
