/*
 * Runs the public order steps inside DynamicCatalogActivity under Robolectric: the customer's
 * info, the summary priced from the rates, and payment through card pages sent to a recording
 * gateway. setUp writes the feeds and signs in, then waits until the payment URL setting is
 * loaded, inserts CART-1, seeds OrderNavegationManager with the cart's JSON and builds the
 * activity. Tests reach the summary or payment through toSummary and toPayment, fill card pages
 * with payByCard, and check the gateway's recorded requests, the cart's status flags and the
 * central/orders folder.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.CART;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.confirm;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.next;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.type;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.typeCard;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.waitFor;
import static com.nordenia.networkbuilder.ui.cashcarry.order.OrderTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.gateway.CardGateway;

/**
 * A public order from the dynamic catalog's cart: the customer, the summary priced by the
 * server, and the payment by card through the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicOrderTest {

	/**
	 * A fresh folder per test, so orders written by one test never count in another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File central;
	/**
	 * Started per test; each test reads only its own recorded requests and transactions.
	 */
	private CardGateway gateway;
	private DynamicCatalogActivity activity;

	@Before
	public void setUp() throws Exception {
		central = temp.newFolder("central");
		gateway = CardGateway.start(0);
		OrderTestSupport.start(central, ", {\"key\": \"PaymentsNetworkUrl\", \"value\": \"" + gateway.getUrl() + "\"}");
		// Settings are read after sign-in; without this wait the payment screen could start before
		// the gateway URL is among CommonsService's settings.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Setting setting : TestApp.get(CommonsService.class).getSettings()) {
					if (setting.key.equals("PaymentsNetworkUrl")) {
						return true;
					}
				}
				return false;
			}
		});
		OrderTestSupport.insertCart();
		// The order steps read the order JSON from the navigation manager, so it must hold the
		// cart before the activity is built.
		new OrderNavegationManager(RuntimeEnvironment.getApplication()).setJsonData(OrderTestSupport.cartJson());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicCatalogActivity.class);
		intent.putExtra("dynamic", true);
		intent.putExtra("catalogId", "spring");
		activity = Robolectric.buildActivity(DynamicCatalogActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	@Test
	public void theSummaryShowsTheTotalsOfTheCalculateReply() throws Exception {
		OrderSummaryFragment summary = toSummary();
		// The rates give a tax of 10 % of 35 = 3.5, and 35 + 3.5 + 5 shipping = 43.5.
		assertEquals(43.5, order().totals.orderSendOrderTotals.TotalAmount, 1e-9);
		assertEquals(3.5, order().totals.orderSendOrderTotals.TaxAmount, 1e-9);
		// The consumer's CorporateID is the sponsor typed in toSummary.
		assertEquals("S-1", order().submitOrder.Consumer.CorporateID);
		ListView lines = (ListView) summary.getView().findViewById(R.id.summary_initial_order_lv);
		// The summary list's adapter shows one title row plus one row for each of the cart's two
		// lines.
		assertEquals("a title and two lines", 3, lines.getAdapter().getCount());
	}

	@Test
	public void anApprovedCardIsCapturedAndTheOrderSubmitted() throws Exception {
		OrderPaymentFragment payment = toPayment();
		payByCard(payment);
		// Approval is switched on only after the card is typed, so the authorization sent by Next
		// is approved.
		gateway.setApprove(true);
		next(activity);
		confirm("ORD-");

		List<Map<String, String>> requests = gateway.getRequests();
		// One authorization, then a Force that captures it under the PNRef sent in that second
		// request.
		assertEquals(2, requests.size());
		assertEquals("Force", requests.get(1).get("TransType"));
		assertEquals("captured", gateway.getTransaction(requests.get(1).get("PNRef")).state);
		// Only the sent bit is set, with nothing else recorded for the cart.
		assertEquals(1, new ContentUriCarts(activity).getStatusFlags(CART));
		assertEquals(1, new File(central, "orders").listFiles().length);
	}

	@Test
	public void aDeclinedCardIsVoided() throws Exception {
		OrderPaymentFragment payment = toPayment();
		payByCard(payment);
		// Without setApprove(true) the authorization comes back declined.
		next(activity);
		confirm("Declined by the issuer");

		// The Void can be sent after the decline alert is closed, so the count is polled rather
		// than read at once.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return gateway.getRequests().size() == 2;
			}
		});
		assertEquals("Void", gateway.getRequests().get(1).get("TransType"));
		// A declined payment submits no order, so the orders folder is never created.
		assertFalse(new File(central, "orders").exists());
		assertEquals(0, new ContentUriCarts(activity).getStatusFlags(CART));
	}

	@Test
	public void aDeclinedAuthIsNotCapturedThoughItsCodesMatch() throws Exception {
		payByCard(toPayment());
		gateway.setDeclineWithMatchingCodes(true);
		next(activity);
		confirm("Declined by the issuer");
		for (Map<String, String> request : gateway.getRequests()) {
			// A decline whose codes match must still never lead to a capture.
			assertFalse("Force".equals(request.get("TransType")));
		}
		assertFalse(new File(central, "orders").exists());
	}

	@Test
	public void twoCardPagesAreAuthorizedOnce() throws Exception {
		OrderPaymentFragment payment = toPayment();
		payByCard(payment);
		final CardInfoAdapter pages = (CardInfoAdapter) ((ViewPager) payment.getView().findViewById(R.id.pager)).getAdapter();
		// A second card page is added by hand; the pager only creates its view once notified of
		// the change.
		pages.getFragmentsInfo().add(new CardOrderInfoFragment());
		pages.notifyDataSetChanged();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pages.getFragmentsInfo().get(1).getView() != null;
			}
		});
		// The second page gets an empty amount, so only the first page's 43.5 should be
		// authorized: one authorization and one Force, two requests in all.
		typeCard(pages.getFragmentsInfo().get(1), "");
		gateway.setApprove(true);
		next(activity);
		confirm("ORD-");

		assertEquals(2, gateway.getRequests().size());
		assertEquals("Force", gateway.getRequests().get(1).get("TransType"));
		assertEquals(1, new File(central, "orders").listFiles().length);
	}

	@Test
	public void aLonePointTypedFirstInTheCardAmountIsNoAmountYet() throws Exception {
		OrderPaymentFragment payment = toPayment();
		payByCard(payment);
		// The card amount of 43.5 typed by payByCard is replaced with a lone point.
		type(payment.getChildFragmentManager().getFragments().get(0), R.id.cashcarry__card_amount, ".");
		TextView pending = (TextView) payment.getView().findViewById(R.id.cashcarry__payment_pending);
		// A lone point counts as nothing paid yet, so the whole 43.5 is still pending.
		assertEquals(activity.getString(R.string.cash_carry_pending_payment, 43.5), pending.getText().toString());
	}

	@Test
	public void thePaymentMustCoverTheTotal() throws Exception {
		OrderPaymentFragment payment = toPayment();
		payByCard(payment);
		// 40 against a total of 43.5 leaves 3.5 unpaid.
		type(payment.getChildFragmentManager().getFragments().get(0), R.id.cashcarry__card_amount, "40");
		next(activity);
		confirm(activity.getString(R.string.cash_carry_pending_payment_message));
		// The coverage check runs before any card request, so the gateway saw nothing.
		assertTrue(gateway.getRequests().isEmpty());
	}

	private OrderSummaryFragment toSummary() throws Exception {
		// The info step is pushed directly onto the catalog activity instead of being reached from
		// the catalog's cart.
		activity.addFragment(new OrderInfoFragment());
		OrderInfoFragment info = waitFor(activity, OrderInfoFragment.class);
		type(info, R.id.cashcarry__order_info_sponsor, "S-1");
		type(info, R.id.cashcarry__customer_first_name, "Eva");
		type(info, R.id.cashcarry__customer_last_name, "Ruiz");
		type(info, R.id.cashcarry__customer_email, "eva@example.com");
		type(info, R.id.cashcarry__customer_address1, "2 Main St");
		type(info, R.id.cashcarry__customer_city, "Tampa");
		type(info, R.id.cashcarry__customer_state, "FL");
		type(info, R.id.cashcarry__customer_zip, "33602");
		next(activity);
		OrderSummaryFragment summary = waitFor(activity, OrderSummaryFragment.class);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The summary appears before pricing completes; a positive total means the
				// calculated totals were stored.
				return order().totals.orderSendOrderTotals.TotalAmount > 0;
			}
		});
		return summary;
	}

	private OrderPaymentFragment toPayment() throws Exception {
		toSummary();
		next(activity);
		return waitFor(activity, OrderPaymentFragment.class);
	}

	private void payByCard(final OrderPaymentFragment payment) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The card pages are child fragments the pager creates later, so typing waits
				// until the first page has a view.
				return payment.getChildFragmentManager().getFragments().size() > 0
						&& payment.getChildFragmentManager().getFragments().get(0).getView() != null;
			}
		});
		typeCard(payment.getChildFragmentManager().getFragments().get(0), "43.5");
	}

	private OrderPojo order() {
		// Parsed again on every call, so polls see the latest JSON the navigation manager holds.
		return new Gson().fromJson(new OrderNavegationManager(activity).getJsonData(), OrderPojo.class);
	}
}
