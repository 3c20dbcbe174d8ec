/*
 * Cart line mapped from database cursor rows by fixed column position, one item per row.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CartItem {
	
	public long cartId;
	public String name;
	public String description;
	public String drawablePath;
	public String catalogId;
	public String catalogPage;
	public int quantity;
	public int BkOdrQty;
	public String sku;
	public String uom;
	public String price;
	public String originPrice;
	public String discriminator;
	
	/**
	 * The cursor must already be on a row. Columns are read by index: 0 cartId, 1 name, 2
	 * quantity, 3 originPrice, 4 price (a double turned into a string), 5 sku, 6 drawablePath, 7
	 * discriminator, 8 BkOdrQty.
	 */
	public static CartItem initWithCursor(Cursor c){
		CartItem item = new CartItem();
		item.cartId = c.getLong(0);
		item.sku = c.getString(5);
		item.name = c.getString(1);
		item.price = String.valueOf(c.getDouble(4));
		item.drawablePath = c.getString(6);
		item.discriminator = c.getString(7);
		item.quantity = c.getInt(2);
		item.BkOdrQty = c.getInt(8);
		item.originPrice = c.getString(3);
		return item;
	}

	/**
	 * Reads every row after the cursor's current position, then closes the cursor, so callers must
	 * not reuse it.
	 */
	public static List<CartItem> getListWithCursor(Cursor c){
		List<CartItem> list = new ArrayList<CartItem>();
		while(c.moveToNext()){
			list.add(CartItem.initWithCursor(c));
		}
		if(c != null){
			c.close();
		}
		return list;
	}
	
}
