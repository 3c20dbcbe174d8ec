package com.nordenia.networkbuilder.ui.cashcarry.order;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;


/**
 * A central folder with a customer member, rates, stock and states; a signed-in member; a cart
 * of two lines; and the taps a user makes on the order screens.
 */
class OrderTestSupport {

	static final String CART = "CART-1";

	/** Signs in on the folder. */
	static void start(File central) throws Exception {
		start(central, "");
	}

	/** @param settings more records of the settings feed, each preceded by a comma */
	static void start(File central, String settings) throws Exception {
		String states = "[{\\\"id\\\": \\\"FL\\\", \\\"description\\\": \\\"Florida\\\"}]";
		TestApp.write(central, "feeds/settings/records.json", "[{\"key\": \"States_en\", \"value\": \"" + states + "\"}" + settings + "]");
		TestApp.write(central, "rates.json", "{\"TaxPercent\": 10, \"ShippingCost\": 5, \"ShipTaxPercent\": 0}");
		TestApp.write(central, "feeds/products/records.json", "[{\"sku\": \"A\", \"inventoryLevel\": 5}, {\"sku\": \"B\", \"inventoryLevel\": 1}]");
		TestApp.write(central, "members.json", "[{\"CorporateID\": \"C-7\", \"MemberType\": \"Customer\", \"FirstName\": \"Carla\", \"LastName\": \"Diaz\","
				+ " \"Email\": \"carla@example.com\", \"BillAddress\": {\"Address1\": \"1 Ocean Dr \", \"City\": \"Miami\", \"State\": \"fl\", \"Zip\": \"33101\"},"
				+ " \"ShipAddress\": {\"Address1\": \"1 Ocean Dr\", \"City\": \"Miami\", \"State\": \"FL\", \"Zip\": \"33101\"}}]");
		TestApp.signIn(central);
	}

	/** A cart of 2 x A at 10 and 3 x B at 5: 35. */
	static void insertCart() {
		Application app = RuntimeEnvironment.getApplication();
		StencilContentUri content = new StencilContentUri(app);
		ContentValues cart = new ContentValues();
		cart.put("cart_id", CART);
		cart.put("cart_type", "1");
		cart.put("buyer", "S-1");
		cart.put("buyerType", "A");
		cart.put("creation_date", "2026-01-01");
		cart.put("name", "Carla's cart");
		cart.put("total", "35");
		cart.put("sincronized", 0);
		app.getContentResolver().insert(content.getCartsUri(), cart);
		insertItem(content, "A", "Soap", 2, "10");
		insertItem(content, "B", "Brush", 3, "5");
	}

	private static void insertItem(StencilContentUri content, String sku, String name, int quantity, String price) {
		ContentValues item = new ContentValues();
		item.put("cart_id", CART);
		item.put("product_name", name);
		item.put("quantity", String.valueOf(quantity));
		item.put("sku", sku);
		item.put("origin_price", price);
		item.put("unit_price", price);
		RuntimeEnvironment.getApplication().getContentResolver().insert(content.getCartItemsUri(), item);
	}

	/** The cart's JSON as the cart screen hands it to the order steps. */
	static String cartJson() {
		return "{\"CartId\": \"" + CART + "\", \"Order\": {\"OrderItems\": ["
				+ "{\"Sku\": \"A\", \"Qty\": 2, \"Price\": 10.0, \"Description\": \"Soap\"},"
				+ "{\"Sku\": \"B\", \"Qty\": 3, \"Price\": 5.0, \"Description\": \"Brush\"}]}, \"TOTALS\": {\"subtotal\": 35.0}}";
	}

	static void type(Fragment fragment, int id, String text) {
		((EditText) fragment.getView().findViewById(id)).setText(text);
	}

	/** Types a card, the amount charged to it and its billing address, into a card page. */
	static void typeCard(Fragment page, String amount) {
		type(page, R.id.cashcarry__card_amount, amount);
		type(page, R.id.cashcarry__card_name, "Eva Ruiz");
		type(page, R.id.cashcarry__card_number, "4111111111111111");
		type(page, R.id.cashcarry__card_exp_month, "12");
		type(page, R.id.cashcarry__card_exp_year, "2030");
		type(page, R.id.cashcarry__card_cvv, "123");
		type(page, R.id.cashcarry__card_address1, "2 Main St");
		type(page, R.id.cashcarry__card_zip, "33602");
	}

	/** Taps the action bar's right button (Next, Done). */
	static void next(Activity activity) {
		activity.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
	}

	static Fragment current(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Waits for the fragment of the class to be shown in the content frame. */
	static <T extends Fragment> T waitFor(final FragmentActivity activity, final Class<T> type) throws Exception {
		assertTrue("no " + type.getSimpleName(), TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment fragment = current(activity);
				return type.isInstance(fragment) && fragment.isResumed();
			}
		}));
		return type.cast(current(activity));
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		assertTrue(TestApp.idleUntil(condition));
	}

	/** Waits for an alert showing the text, and taps its OK. */
	static void confirm(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
						&& message(ShadowDialog.getLatestDialog()).contains(message);
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return true;
			}
		});
	}

	private static String message(android.app.Dialog dialog) {
		View view = dialog.findViewById(android.R.id.message);
		return view == null ? "" : ((android.widget.TextView) view).getText().toString();
	}
}
