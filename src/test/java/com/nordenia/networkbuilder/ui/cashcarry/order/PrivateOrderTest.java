/*
 * Drives the private order steps of PrivateOrderActivity end to end under Robolectric, with each
 * test getting a fresh central folder, a fresh card gateway and the shared cart CART-1 totalling
 * 35. Each test opens the activity on an order JSON, usually picks the one member the search
 * finds, presses Next through the info, summary and payment fragments, and checks the outcome.
 * Outcomes are read back from the navigation manager's JSON (order()), the cart row's status flags
 * and extra data, the files under central/orders, and the requests the gateway recorded. Steps
 * that finish asynchronously are awaited through waitFor and waitUntil before the next tap.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.CART;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.confirm;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.next;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.type;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.waitFor;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.gateway.CardGateway;

/**
 * A private order for a searched member: the address checked, the totals calculated, paid in
 * cash and on credit.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateOrderTest {

	/**
	 * A new folder per test, so feeds, rates and sent orders never leak from one test into
	 * another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Root that the feeds, rates and members are written into, and under whose "orders" folder a
	 * submitted order lands as a file.
	 */
	private File central;
	/**
	 * Records every request the app sends, so tests can check transaction types such as Force or
	 * Void.
	 */
	private CardGateway gateway;
	private PrivateOrderActivity activity;

	@Before
	public void setUp() throws Exception {
		central = temp.newFolder("central");
		gateway = CardGateway.start(0);
		// The extra setting must begin with a comma, because OrderTestSupport.start appends it
		// right after the States_en record inside the JSON array.
		OrderTestSupport.start(central, ", {\"key\": \"PaymentsNetworkUrl\", \"value\": \"" + gateway.getUrl() + "\"}");
		// The cart row must exist before any test ends, since the tests read its status flags,
		// credit and extra data back by CART.
		OrderTestSupport.insertCart();
	}

	@After
	public void tearDown() {
		// Stopped after each test, so the next test's gateway starts with no recorded requests.
		gateway.stop();
	}

	/** Opens the order steps on the order's JSON, as a cart's checkout does. */
	private void open(String extraData) {
		// The order JSON travels under the "extraData" extra, as a cart's checkout would pass it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateOrderActivity.class);
		intent.putExtra("extraData", extraData);
		// setup() takes the activity through create, start and resume, so the first step's
		// fragment can appear.
		activity = Robolectric.buildActivity(PrivateOrderActivity.class, intent).setup().get();
	}

	/** Searches the members whose first name begins with "car" and picks the one found. */
	private PrivateOrderInfoFragment pickMember() throws Exception {
		// The search button only exists once the info fragment is shown and resumed.
		final PrivateOrderInfoFragment info = waitFor(activity, PrivateOrderInfoFragment.class);
		type(info, R.id.cashcarry__customer_first_name, "car");
		info.getView().findViewById(R.id.cashcarry__private_order_info_search_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The search dialog is added asynchronously; its tag is polled until the fragment
				// is present.
				return info.getFragmentManager().findFragmentByTag(SearchMemberDialogFragment.TAG) != null;
			}
		});
		DialogFragment search = (DialogFragment) info.getFragmentManager().findFragmentByTag(SearchMemberDialogFragment.TAG);
		ListView members = (ListView) search.getDialog().findViewById(R.id.list_search_member);
		// The members feed holds exactly one customer whose first name begins with "car", so any
		// other count means the search filter changed.
		assertEquals(1, members.getAdapter().getCount());
		// A null view is enough here; only the position picks the member.
		members.performItemClick(null, 0, 0);
		return info;
	}

	/** From the picked member's step to the payment, once the summary is priced. */
	private PrivateOrderPaymentFragment toPayment() throws Exception {
		// Nothing on the summary is checked here; this path only needs the priced totals.
		next(activity);
		waitFor(activity, PrivateOrderSummaryFragment.class);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The summary is shown before pricing finishes; a positive total means the
				// calculated totals reached the stored order JSON.
				return order().totals.orderSendOrderTotals.TotalAmount > 0;
			}
		});
		next(activity);
		return waitFor(activity, PrivateOrderPaymentFragment.class);
	}

	@Test
	public void aSearchedMemberPaysInCashAndOnCredit() throws Exception {
		open(OrderTestSupport.cartJson());
		pickMember();

		next(activity);
		PrivateOrderSummaryFragment summary = waitFor(activity, PrivateOrderSummaryFragment.class);
		// the verified address, trimmed and its state in capitals, replaced the member's
		OrderPojo order = order();
		// The member's feed record carries "1 Ocean Dr " with a trailing space and the state "fl"
		// in its bill address.
		assertEquals("Carla", order.submitOrder.Consumer.FirstName);
		assertEquals("1 Ocean Dr", order.submitOrder.Consumer.BillAddress.Address1);
		assertEquals("FL", order.submitOrder.Consumer.BillAddress.State);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return order().totals.orderSendOrderTotals.TotalAmount > 0;
			}
		});
		// 35 + 10 % tax + 5 shipping; 2 of the 3 B are back ordered
		assertEquals(43.5, order().totals.orderSendOrderTotals.TotalAmount, 1e-9);
		assertEquals(2, order().submitOrder.Order.OrderItems.get(1).BkOdrQty);
		// without the CALL_PHONE permission, need help's Call opens the dialer
		summary.getView().findViewById(R.id.cashcarry__need_help_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// peekNextStartedActivity only looks at the next intent; getNextStartedActivity below
		// takes it.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

		next(activity);
		PrivateOrderPaymentFragment payment = waitFor(activity, PrivateOrderPaymentFragment.class);
		// 20 in cash plus 23.5 on credit is exactly the 43.5 total, so no amount stays pending.
		type(payment, R.id.cashcarry__order_cash_amount_popup, "20");
		type(payment, R.id.cashcarry__order_credit_amount_popup, "23.5");
		next(activity);
		// The success alert's text holds the new order's number, which begins with "ORD-".
		confirm("ORD-");

		assertTrue(activity.isFinishing());
		int flags = new ContentUriCarts(activity).getStatusFlags(CART);
		// Each outcome sets one bit: sent is 1, credit outstanding 2, and back order 4, so all
		// three give 7.
		assertEquals("sent, credit outstanding, back order", 1 | 2 | 4, flags);
		File[] orders = new File(central, "orders").listFiles();
		assertEquals(1, orders.length);
		// The submitted order is stored as the cart's extra data and can no longer be edited.
		OrderPojo sent = new Gson().fromJson(new ContentUriCarts(activity).getExtraData(CART), OrderPojo.class);
		assertFalse(sent.editableOrder);
		assertEquals(20, sent.submitOrder.Payment.Cash.Amount, 1e-9);
		assertEquals(23.5, sent.totals.orderSendOrderTotals.CreditAmount, 1e-9);
	}

	@Test
	public void cashAndCreditAsTypedSettleTheTotal() throws Exception {
		// a shipping of 4.99 makes a total of 43.49, which 20 + 23.49 misses by a hair in doubles
		TestApp.write(central, "rates.json", "{\"TaxPercent\": 10, \"ShippingCost\": 4.99, \"ShipTaxPercent\": 0}");
		// With a shipping cost of 4.99 the total is 35 + 3.5 + 4.99 = 43.49.
		open(OrderTestSupport.cartJson());
		pickMember();
		PrivateOrderPaymentFragment payment = toPayment();
		// A lone point typed first into the cash and card amount fields must parse as no amount
		// rather than fail, before the real amounts are typed.
		type(payment, R.id.cashcarry__order_cash_amount_popup, ".");
		type(payment, R.id.cashcarry__card_amount, ".");
		type(payment, R.id.cashcarry__order_cash_amount_popup, "20");
		// A comma used as the decimal separator must be read as 23.49.
		type(payment, R.id.cashcarry__order_credit_amount_popup, "23,49");
		next(activity);
		confirm("ORD-");

		OrderPojo sent = new Gson().fromJson(new ContentUriCarts(activity).getExtraData(CART), OrderPojo.class);
		assertEquals(23.49, sent.totals.orderSendOrderTotals.CreditAmount, 1e-9);
		// The cart's credit column keeps the amount as text, written with a point.
		Cursor cart = new ContentUriCarts(activity).query(new String[] {"credit"}, "cart_id=?", new String[] {CART}, null);
		assertTrue(cart.moveToFirst());
		assertEquals("23.49", cart.getString(0));
		cart.close();
	}

	@Test
	public void aDeclinedAuthIsNotCapturedThoughItsCodesMatch() throws Exception {
		open(OrderTestSupport.cartJson());
		pickMember();
		PrivateOrderPaymentFragment payment = toPayment();
		// The full 43.5 goes on the card, so the payment passes the coverage check and reaches the
		// gateway.
		OrderTestSupport.typeCard(payment, "43.5");
		gateway.setDeclineWithMatchingCodes(true);
		next(activity);
		confirm("Declined by the issuer");
		// Matching codes on a declined authorization must not lead to a Force (capture) request,
		// whatever else was sent.
		for (Map<String, String> request : gateway.getRequests()) {
			assertFalse("Force".equals(request.get("TransType")));
		}
	}

	@Test
	public void anOrderWithoutItsOrderObjectGoesOnToThePayment() throws Exception {
		// The JSON carries only CartId and TOTALS, with no Order object or items; the steps must
		// still reach the payment.
		open("{\"CartId\": \"" + CART + "\", \"TOTALS\": {\"subtotal\": 35.0}}");
		pickMember();
		next(activity);
		waitFor(activity, PrivateOrderSummaryFragment.class);
		next(activity);
		waitFor(activity, PrivateOrderPaymentFragment.class);
	}

	@Test
	public void aMemberWithoutAShippingAddressIsPicked() throws Exception {
		// This member has no ShipAddress and no Email; picking it must still fill the form from
		// the bill address.
		TestApp.write(central, "members.json", "[{\"CorporateID\": \"C-8\", \"MemberType\": \"Customer\", \"FirstName\": \"Carmen\", \"LastName\": \"Vidal\","
				+ " \"BillAddress\": {\"Address1\": \"3 Bay Rd\", \"City\": \"Miami\", \"State\": \"FL\", \"Zip\": \"33101\"}}]");
		open(OrderTestSupport.cartJson());
		PrivateOrderInfoFragment info = pickMember();
		assertEquals("3 Bay Rd", ((TextView) info.getView().findViewById(R.id.cashcarry__customer_address1)).getText().toString());
	}

	@Test
	public void anInvalidAddressStopsTheStep() throws Exception {
		open(OrderTestSupport.cartJson());
		PrivateOrderInfoFragment info = waitFor(activity, PrivateOrderInfoFragment.class);
		type(info, R.id.cashcarry__customer_first_name, "Eva");
		type(info, R.id.cashcarry__customer_last_name, "Ruiz");
		type(info, R.id.cashcarry__customer_address1, "2 Main St");
		type(info, R.id.cashcarry__customer_city, "Tampa");
		type(info, R.id.cashcarry__customer_state, "FL");
		// Every field matches a valid address except the zip, which has only three digits.
		type(info, R.id.cashcarry__customer_zip, "123");
		next(activity);
		confirm(activity.getString(R.string.cash_carry_address_error_message));
		// After the error is dismissed, the info step must still be the current fragment.
		assertTrue(OrderTestSupport.current(activity) instanceof PrivateOrderInfoFragment);
	}

	/**
	 * Parsed fresh on each call, so each poll sees the order JSON the navigation manager holds at
	 * that moment.
	 */
	private OrderPojo order() {
		return new Gson().fromJson(new PrivateOrderNavegationManager(activity).getJsonData(), OrderPojo.class);
	}
}
