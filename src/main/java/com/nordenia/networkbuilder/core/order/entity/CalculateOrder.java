package com.nordenia.networkbuilder.core.order.entity;

import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;

import java.util.List;

/** The server's reply to "CCCalculateOrder": the order's totals and its lines as priced. */
public class CalculateOrder {
	@SerializedName("ResponseStatus")
	public ResponseStatus responseStatus;
	@SerializedName("Order")
	public CalculatedOrder order;

	public static class CalculatedOrder {
		public OrderTotal OrderTotal;
		public List<OrderItem> OrderItems;
	}
}
