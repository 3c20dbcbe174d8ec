package com.nordenia.networkbuilder.core.common.entity;

/**
 * A line of an order. It is a Product, so the summary screens can treat its rows as products.
 */
public class OrderItem extends Product {
	public int Qty;
	public int AvailQty;
	public int BkOdrQty;
	public int Delivered;
	public String Description;
	public String Path;
}
