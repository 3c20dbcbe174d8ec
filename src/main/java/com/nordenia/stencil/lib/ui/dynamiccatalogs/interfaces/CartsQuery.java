/*
 * Names and positions of columns for reading one cart from the carts table. The numeric constants
 * give each column's index in a cursor built from this query or projection.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
 * Allows use of {@link android.content.ContentProvider} query and query of the
 * cursor.
 */
public interface CartsQuery {

	/**
	 * Both placeholders take the same cart id. The first limits the summed payments and the second
	 * picks the cart row. The sum comes back as an eleventh column named payments.
	 */
	String QUERTY = "SELECT carts._id," + "carts.cart_id" + ","
		+ "carts.creation_date" + ","
		+ "carts.name" + ","
		+ "carts.total" + ","
		+ "carts.buyerType" + ","
		+ "carts.type_order" + ","
		+ "carts.sincronized" + ","
		+ "carts.credit" + ","
		+ "carts.extra_data"
		+ ",(SELECT SUM(payments.amount ) "
			+ "FROM payments "
			+ "WHERE payments.cart_id =?  "
		+ ") payments"
		+ " FROM carts"
		+ " WHERE carts.cart_id=?";
	
    String[] PROJECTION = {
   		"carts._id",
   		"carts.cart_id",
   		"carts.creation_date",
   		"carts.name",
   		"carts.total",
   		"carts.buyerType",
   		"carts.type_order",
   		"carts.sincronized",
   		"carts.credit",
   		"carts.extra_data"
       };
     

 	int ID = 0;
     int CARTID = 1;
 	int DATETIME = 2;
 	int NAME = 3;
 	int TOTAL = 4;
 	int BUYERTYPE = 5;
 	int TYPEORDER = 6;
 	int SYNCRONIZED = 7;
 	int CREDIT = 8;
 	int EXTRAS = 9;
 	/**
 	 * This index exists only in cursors from QUERTY, where the payments sum follows the ten carts
 	 * columns. A cursor built from PROJECTION has no such column.
 	 */
 	int PAYMENTS_SUM = 10;
}
