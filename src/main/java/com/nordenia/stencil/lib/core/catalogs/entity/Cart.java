/*
 * Plain mutable data holder for a shopping cart and its list of CartItem entries, with no behavior
 * of its own.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import java.util.List;

public class Cart {
	
	public long id;
	public String buyerType;
	public String credit;
	public String type;
	public String name;
	public String extraData;
	public String total;
	public int itemsCount;
	public int syncronized;
	public long creationDate;
	public double pendingPayment;
	public List<CartItem> items;
	

}
