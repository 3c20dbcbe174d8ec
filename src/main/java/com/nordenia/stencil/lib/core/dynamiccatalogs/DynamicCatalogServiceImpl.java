package com.nordenia.stencil.lib.core.dynamiccatalogs;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The cart operations on the local tables, as the screens call them: (cartId, sku, price,
 * quantity, …, the cart's items). Totals are the sum of price times quantity over the items.
 */
public class DynamicCatalogServiceImpl implements DynamicCatalogService {

	public static final String TYPE_SEND_CART_INFO = "SendCartInfo";

	@Inject
	private Context context;
	@Inject
	private MessagingModuleManager messagingModuleManager;

	/**
	 * Stores the total of the items as the cart's total.
	 */
	@Override
	public void updateTotalCarts(String cartId, List<CartItem> cartItems) {
		updateTotalCarts(cartId, String.valueOf(getTotal(cartItems)));
	}

	/**
	 * Stores the quantity given as text, then the cart's total.
	 */
	@Override
	public String updateProductItem(String cartId, String sku, String price, String quantity, String userSessionId, List<CartItem> cartItems) {
		return updateCartItem(cartId, sku, price, Integer.parseInt(quantity), userSessionId, cartItems);
	}

	@Override
	public String updateCartItem(String cartId, String sku, String price, int quantity, String valuesToSend, List<CartItem> cartItems) {
		updateCartItem(cartId, sku, price, quantity);
		String total = String.valueOf(getTotal(cartItems));
		updateTotalCarts(cartId, total);
		return total;
	}

	@Override
	public String deleteProductItem(String cartId, String sku, String price, String quantity, String userSessionId, List<CartItem> cartItems) {
		return deleteCartItem(cartId, sku, price, quantity, userSessionId, cartItems);
	}

	/**
	 * Deletes the item and stores the total of the other items of the list.
	 */
	@Override
	public String deleteCartItem(String cartId, String sku, String price, String quantity, String userSessionId, List<CartItem> cartItems) {
		ContentUriCarts carts = new ContentUriCarts(context);
		context.getContentResolver().delete(carts.getCartItemsUri(), "cart_id=? AND sku=?", new String[] { cartId, sku });
		List<CartItem> rest = new ArrayList<CartItem>();
		for (CartItem item : cartItems) {
			if (!item.sku.equals(sku)) {
				rest.add(item);
			}
		}
		String total = String.valueOf(getTotal(rest));
		updateTotalCarts(cartId, total);
		return total;
	}

	/**
	 * Sends the carts with their items and the mail's addressee and sender to the central server,
	 * which mails them.
	 */
	@Override
	public void sendCartInfo(List<Cart> carts, EMail emailVO, boolean isReceipt) throws JSONException, LeapException {
		Gson gson = new Gson();
		JsonObject mail = new JsonObject();
		mail.add("Email", gson.toJsonTree(emailVO));
		mail.add("Carts", gson.toJsonTree(carts));
		mail.addProperty("IsReceipt", isReceipt);
		SubscriberMessageVO message = new SubscriberMessageVO();
		message.setId(new GUID(System.currentTimeMillis() % 4294967296L).toString());
		message.setMessageType(TYPE_SEND_CART_INFO);
		message.setTtl(0);
		message.setMessageEncoding("json");
		message.setContent(mail.toString());
		message.setPostedAt(new Date());
		((MessagingServiceImpl) messagingModuleManager.getMessagingService()).sendMessage(message);
	}

	@Override
	public void updateTotalCarts(String cartId, String total) {
		ContentValues values = new ContentValues();
		values.put("total", total);
		new ContentUriCarts(context).update(values, "cart_id=?", new String[] { cartId });
	}

	/**
	 * Stores the item's unit price and quantity.
	 */
	@Override
	public void updateCartItem(String cartId, String sku, String price, int quantity) {
		ContentValues values = new ContentValues();
		values.put("unit_price", price);
		values.put("quantity", String.valueOf(quantity));
		context.getContentResolver().update(new ContentUriCarts(context).getCartItemsUri(), values, "cart_id=? AND sku=?", new String[] { cartId, sku });
	}

	private static double getTotal(List<CartItem> cartItems) {
		double total = 0;
		for (CartItem item : cartItems) {
			total += Double.parseDouble(item.price) * item.quantity;
		}
		return total;
	}
}
