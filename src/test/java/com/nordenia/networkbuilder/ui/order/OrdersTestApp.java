package com.nordenia.networkbuilder.ui.order;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.util.Modules;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.stencil.app.StencilModule;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Test helpers for the order screens: the main screen with a menu whose one item opens the screen
 * under test (as the menu's order item does), and the carts, lines and payments the app stores.
 */
public class OrdersTestApp {

	/**
	 * Binds a menu of one item that opens a new instance of the screen (none when null); call it
	 * before the app starts, since it makes a new injector.
	 */
	public static void bindMenu(final Class<? extends Fragment> screen) {
		Application app = RuntimeEnvironment.getApplication();
		RoboGuice.setBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE,
				Modules.override(RoboGuice.newDefaultRoboModule(app), new StencilModule()).with(new AbstractModule() {
					@Override
					protected void configure() {
						bind(FactoryMenu.class).toInstance(new FactoryMenu() {
							@Override
							public int getApertureSize(int density) {
								return 0;
							}

							@Override
							public int getInitialItem() {
								return 0;
							}

							@Override
							public View getHeader(Context ctx) {
								return new View(ctx);
							}

							@Override
							public List<MenuItem> getItems(Context ctx) {
								List<MenuItem> items = new ArrayList<MenuItem>();
								MenuItem orders = new MenuItem(R.layout.stencil__view_menuitem_type2, 0, 0, 0, 0, 0, 0) {
									@Override
									public void click(Context context) {
										try {
											if (screen != null) {
												((MainActivity) context).replaceFragment(screen.newInstance());
											}
										} catch (Exception e) {
											throw new IllegalStateException(e);
										}
									}
								};
								orders.setTitle(R.string.stencil__catalog_list_order);
								items.add(orders);
								return items;
							}
						});
					}
				}));
	}

	public static MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The order JSON that the payment step stores in a sent cart's extra_data. */
	public static String sentOrder(String cartId, double creditAmount) {
		OrderPojo order = new OrderPojo();
		order.CartId = cartId;
		order.editableOrder = false;
		order.totals.orderSendOrderTotals.CreditAmount = creditAmount;
		Address address = new Address();
		address.Address1 = "12 Elm St";
		address.City = "Springfield";
		address.State = "IL";
		address.Zip = "62701";
		order.submitOrder.Consumer.BillAddress = address;
		return new Gson().toJson(order);
	}

	public static void cart(String cartId, String name, int typeOrder, int sincronized, String credit, String extraData) {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("cart_id", cartId);
		values.put("cart_type", "0");
		values.put("buyer", "S-1");
		values.put("buyerType", "RETAIL");
		values.put("creation_date", "2026-12-01");
		values.put("name", name);
		values.put("total", "0");
		values.put("type_order", typeOrder);
		values.put("sincronized", sincronized);
		values.put("credit", credit);
		values.put("extra_data", extraData);
		new ContentUriCarts(app).insert(values);
	}

	public static void item(String cartId, String sku, String name, int quantity, String price) {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("cart_id", cartId);
		values.put("product_name", name);
		values.put("description", name);
		values.put("quantity", String.valueOf(quantity));
		values.put("sku", sku);
		values.put("origin_price", price);
		values.put("unit_price", price);
		values.put("buyerType", "RETAIL");
		app.getContentResolver().insert(new StencilContentUri(app).getCartItemsUri(), values);
	}

	public static void payment(String cartId, String paymentId, double amount) {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("cart_id", cartId);
		values.put("payment_id", paymentId);
		values.put("type", "Cash");
		values.put("date", "2026-12-01T10:00:00.000");
		values.put("amount", amount);
		app.getContentResolver().insert(new StencilContentUri(app).getPaymentsUri(), values);
	}

	public static int flags(String cartId) {
		Application app = RuntimeEnvironment.getApplication();
		return new ContentUriCarts(app).getStatusFlags(cartId);
	}
}
