package com.nordenia.networkbuilder.core.cashcarry.entity;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;

import java.util.List;

/** The "Order" object of an order's JSON: its lines. */
public class OrderItemPojo {
	public List<OrderItem> OrderItems;
}
