package com.nordenia.stencil.lib.core.dynamiccatalogs;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;

import java.util.List;

import org.json.JSONException;

/**
 * Several methods here are overloads that differ only in their parameter lists, so choose them by
 * argument types.
 */
public interface DynamicCatalogService{
	
	void updateTotalCarts(String cartId, List<CartItem> cartItems);
	
	public String updateProductItem(String cartId, String sku, String price, String quantity, String userSessionId, List<CartItem> cartItems);
	
	public String updateCartItem(String cartId, String sku, String price, int quantity, String valuesToSend, List<CartItem> cartItems);
	
	public String deleteProductItem(String cartId, String sku, String price, String quantity, String userSessionId,List<CartItem> cartItems);
	
	public String deleteCartItem(String cartId, String sku, String price, String quantity, String userSessionId, List<CartItem> cartItems);
	
	/**
	 * Send the information of the carts and the items by email.
	 * @param carts
	 * @param emailVO subject, from, and to for the email
	 * @throws JSONException
	 * @throws LeapException
	 */
	void sendCartInfo(List<Cart> carts, EMail emailVO, boolean isReceipt) throws JSONException, LeapException;
	
	/**
	 * Takes the cart id before the total. Both are Strings, so swapping them still compiles.
	 */
	void updateTotalCarts(String cartId, String total);
	
	/**
	 * Unlike the overload with a valuesToSend string and cart items, this one returns nothing.
	 */
	public void updateCartItem(String cartId, String sku, String price, int quantity);

}
