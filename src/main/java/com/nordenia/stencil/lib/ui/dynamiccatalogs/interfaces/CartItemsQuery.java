package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
 * Allows use of {@link android.content.ContentProvider} query and query of the
 * cursor. The column order is the one CartItem.initWithCursor reads.
 */
public interface CartItemsQuery {

	String[] PROJECTION = {
			"cart_items.cart_id",
			"cart_items.product_name",
			"cart_items.quantity",
			"cart_items.origin_price",
			"cart_items.unit_price",
			"cart_items.sku",
			"cart_items.drawable_path",
			"cart_items.buyerType",
			"cart_items.backOrder",
	};

	int CARTID = 0;
	int NAME = 1;
	int QUANTITY = 2;
	int ORIGINPRICE = 3;
	int UNITPRICE = 4;
	int SKU = 5;
	int DRAWABLEPATH = 6;
	int BUYERTYPE = 7;
	int BACKORDER = 8;
}
