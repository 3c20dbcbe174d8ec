package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;

/**
 * An order on its way through the order steps, as kept in the navigation managers and in the
 * cart's extra_data: the cart's lines, totals, and the order to be sent. A cart's fresh JSON has
 * only CartId, Order and TOTALS, so it reads as editable with an empty submitOrder.
 */
public class OrderPojo {
	public String CartId;
	@SerializedName("Order")
	public OrderItemPojo order;
	@SerializedName("TOTALS")
	public Totals totals = new Totals();
	public SubmitOrder submitOrder = new SubmitOrder();
	/** False once the order has been paid or submitted. */
	public boolean editableOrder = true;
}
