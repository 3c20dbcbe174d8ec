/*
 * Drives the partial payment screen against a local card gateway that records each request and
 * transaction. open writes the gateway settings, signs in and waits until those settings load. It
 * then stores a sent cart of 100 on credit with a payment made and opens that cart's payment
 * screen. Tests type amounts with setText and submit with done. They read the outcome from the
 * latest dialog, the stored payments, the cart flags and the gateway's requests. The Before and
 * After methods give each test a fresh gateway.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.TextView;

import com.nordenia.networkbuilder.ui.order.OrderUtils;
import com.nordenia.networkbuilder.ui.order.OrdersTestApp;
import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.DialogDatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import standin.gateway.CardGateway;

/**
 * Paying part of a sent order's credit: in cash, stored at once; by card, through the gateway
 * stand-in (Auth, then Force; a declined card is voided).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailPartialPaymentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private CardGateway gateway;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private OrderDetailPartialPayment payment;

	@Before
	public void startGateway() throws Exception {
		// The gateway starts before each test, so open can write its URL into the settings.
		gateway = CardGateway.start(0);
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	@Test
	public void cashIsStoredAtOnce() throws Exception {
		open("101", 30);
		setText(R.id.cashcarry__enroll_cash_amount_popup, "20");
		// Pending is the credit minus the payments minus the typed amount: 100 - 30 - 20 = 50.
		assertEquals("Pending payment: 50.00", text(R.id.cashcarry__payment_pending));
		done();
		assertEquals(app.getString(R.string.cash_carry__payment_dialog_message), latestMessage());
		// The payments now sum to 30 + 20, and the flags stay 1 | 2 while 50 is still owed.
		assertEquals(50.0, OrderUtils.getPayments(app, 101), 0.001);
		assertEquals(3, OrdersTestApp.flags("101"));
		// Cash never calls the gateway.
		assertTrue(gateway.getRequests().isEmpty());
	}

	@Test
	public void paymentsAreSummedPerCart() throws Exception {
		OrdersTestApp.payment("101", "p2", 10);
		OrdersTestApp.cart("102", "Bob", 1, 3, "80", OrdersTestApp.sentOrder("102", 80));
		OrdersTestApp.payment("102", "p3", 50);
		open("101", 30);
		// Both payments on cart 101 count, 100 - 30 - 10 = 60; the other cart's 50 does not.
		assertEquals("Pending payment: 60.00", text(R.id.cashcarry__payment_pending));
	}

	@Test
	public void aCreditPaidInTwoPartsClearsTheOutstandingFlag() throws Exception {
		// 100 - 8.04 is 91.96000000000001 in doubles
		open("101", 8.04);
		setText(R.id.cashcarry__enroll_cash_amount_popup, "91.96");
		done();
		assertEquals(100.0, OrderUtils.getPayments(app, 101), 0.001);
		// Typing exactly the remaining 91.96 must count as paid in full: the payments reach 100
		// and the flags go from 1 | 2 to 1 | 8.
		assertEquals(1 | 8, OrdersTestApp.flags("101"));
	}

	@Test
	public void aDeclinedCardShowsTheGatewaysTextAndIsVoided() throws Exception {
		open("101", 30);
		card("4111111111111111", "25");
		done();
		// Without setApprove the gateway declines, and its reply text becomes the dialog message.
		assertTrue(TestApp.idleUntil(() -> "Declined by the issuer".equals(latestMessage())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog leads to a second request; the wait lets it arrive.
		assertTrue(TestApp.idleUntil(() -> gateway.getRequests().size() == 2));
		Map<String, String> auth = gateway.getRequests().get(0);
		Map<String, String> voided = gateway.getRequests().get(1);
		assertEquals("Auth", auth.get("TransType"));
		assertEquals("Void", voided.get("TransType"));
		// The Void carries the PNRef of the Auth, which the gateway then marks voided; the
		// payments stay at 30.
		CardGateway.Transaction declined = gateway.getTransaction(voided.get("PNRef"));
		assertEquals("Auth", declined.transType);
		assertEquals("voided", declined.state);
		assertEquals(30.0, OrderUtils.getPayments(app, 101), 0.001);
	}

	@Test
	public void anApprovedCardIsAuthorizedThenForcedWithTheExpiryAsMMYY() throws Exception {
		gateway.setApprove(true);
		open("101", 30);
		card("4111111111111111", "25");
		done();
		assertTrue(TestApp.idleUntil(() -> app.getString(R.string.cash_carry__payment_dialog_message).equals(latestMessage())));
		List<Map<String, String>> requests = gateway.getRequests();
		assertEquals("Auth", requests.get(0).get("TransType"));
		// The expiry shown as MM-YYYY is sent as ExpDate in MMYY form.
		assertEquals("0530", requests.get(0).get("ExpDate"));
		assertEquals("Force", requests.get(1).get("TransType"));
		assertEquals("captured", gateway.getTransaction(requests.get(1).get("PNRef")).state);
		// Force captures the authorised transaction and the 25 is stored: 30 + 25 = 55.
		assertEquals(55.0, OrderUtils.getPayments(app, 101), 0.001);
	}

	@Test
	public void anExpiryPickerRecreatedByARotationClosesOnDone() throws Exception {
		// A plain activity hosts the picker, so recreate rebuilds its fragment manager.
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		DialogDatePicker picker = new DialogDatePicker();
		picker.setDateListener((view, year, month, day) -> {
		});
		picker.show(host.get().getFragmentManager(), "DateDialog");
		host.recreate();
		DialogFragment restored = (DialogFragment) host.get().getFragmentManager().findFragmentByTag("DateDialog");
		// The restored fragment must still dismiss itself on Done; idling the looper runs the
		// removal.
		restored.getView().findViewById(R.id.dlgDatePickerBtnDone).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertNull(host.get().getFragmentManager().findFragmentByTag("DateDialog"));
	}

	@Test
	public void aDeclinedAuthIsNotCapturedThoughItsCodesMatch() throws Exception {
		gateway.setDeclineWithMatchingCodes(true);
		open("101", 30);
		card("4111111111111111", "25");
		done();
		assertTrue(TestApp.idleUntil(() -> "Declined by the issuer".equals(latestMessage())));
		// Matching codes alone do not count as approval: no Force and no Void follow the declined
		// Auth.
		assertEquals(1, gateway.getRequests().size());
		assertEquals(30.0, OrderUtils.getPayments(app, 101), 0.001);
	}

	@Test
	public void amountsTypedForACartNotFoundAreRefused() throws Exception {
		open("101", 30);
		// Cart 102 does not exist, so the new screen shows -1.00 pending; the wait is for that
		// replacement fragment.
		OrderDetailInfo.openCreditCart(main, "102", "Bob", "0");
		assertTrue(TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != payment
				&& text(R.id.cashcarry__payment_pending).equals("Pending payment: -1.00")));
		payment = (OrderDetailPartialPayment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		setText(R.id.cashcarry__enroll_cash_amount_popup, "5");
		// Both amount fields must refuse input on such a cart.
		assertEquals("", text(R.id.cashcarry__enroll_cash_amount_popup));
		setText(R.id.cashcarry__credit_card_amount_popup, "5");
		assertEquals("", text(R.id.cashcarry__credit_card_amount_popup));
	}

	@Test
	public void aLonePointTypedFirstIsNoAmountYet() throws Exception {
		open("101", 30);
		setText(R.id.cashcarry__enroll_cash_amount_popup, ".");
		setText(R.id.cashcarry__credit_card_amount_popup, ".");
		// A lone point is not taken as an amount, so the pending amount stays 100 - 30 = 70.
		assertEquals("Pending payment: 70.00", text(R.id.cashcarry__payment_pending));
	}

	@Test
	public void thePendingPaymentIsShownAgainWhenTheScreenComesBack() throws Exception {
		open("101", 30);
		// A full stop and restart must fill in the pending text again.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pending payment: 70.00", text(R.id.cashcarry__payment_pending));
	}

	/** A sent order of 100 in credit, with a payment made, opened for partial payment. */
	private void open(String cartId, double paid) throws Exception {
		File central = temp.newFolder("central");
		// These are the settings the screen reads for the gateway's URL and account.
		TestApp.write(central, "feeds/settings/records.json", "[{\"key\": \"PaymentsNetworkUrl\", \"value\": \"" + gateway.getUrl()
				+ "\"}, {\"key\": \"PaymentsNetworkAccount\", \"value\": \"shop\"}, {\"key\": \"PaymentsNetworkPassword\", \"value\": \"secret\"}]");
		OrdersTestApp.bindMenu(null);
		TestApp.signIn(central);
		// Waits until the signed-in settings include the gateway URL.
		assertTrue(TestApp.idleUntil(() -> {
			for (Setting setting : TestApp.get(CommonsService.class).getSettings()) {
				if (setting.key.equals("PaymentsNetworkUrl")) {
					return true;
				}
			}
			return false;
		}));
		OrdersTestApp.cart(cartId, "Ana", 1, 1 | 2, "100", OrdersTestApp.sentOrder(cartId, 100));
		OrdersTestApp.item(cartId, "SKU100", "Lamp", 2, "50");
		OrdersTestApp.payment(cartId, "p1", paid);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		OrderDetailInfo.openCreditCart(main, cartId, "Ana", "100");
		// Waits for the screen's pending text; -1 is what the screen shows for a cart it cannot
		// find.
		assertTrue(TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OrderDetailPartialPayment
				&& text(R.id.cashcarry__payment_pending).length() > 0 && !text(R.id.cashcarry__payment_pending).contains("-1")));
		payment = (OrderDetailPartialPayment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Types the card and picks May 2030 in the expiry dialog. */
	private void card(String number, String amount) throws Exception {
		setText(R.id.cashcarry__credit_card_amount_popup, amount);
		setText(R.id.stencil__payment_credit_card_name, "Ana Lopez");
		setText(R.id.stencil__payment_credit_card_number, number);
		setText(R.id.stencil__payment_verification, "123");
		TextView expiry = (TextView) payment.getView().findViewById(R.id.stencil__payment_exp_date);
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP touch on the expiry field opens the date dialog tagged DateDialog.
		expiry.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		TestApp.idleUntil(() -> main.getFragmentManager().findFragmentByTag("DateDialog") != null);
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("DateDialog");
		((DatePicker) dialog.getView().findViewById(R.id.dlgDatePicker)).updateDate(2030, 4, 1);
		dialog.getView().findViewById(R.id.dlgDatePickerBtnDone).performClick();
		// DatePicker months start at 0, so month 4 shows as 05.
		assertEquals("05-2030", expiry.getText().toString());
	}

	private void done() throws Exception {
		// The right action bar button submits; the wait ends once a dialog shows a message.
		ActionBarCustomizationUtil.getCustomActionBarView(main).findViewById(R.id.actionbar_right).performClick();
		TestApp.idleUntil(() -> latestMessage() != null);
	}

	private void setText(int id, String text) {
		((TextView) payment.getView().findViewById(id)).setText(text);
	}

	private String text(int id) {
		// The fragment is looked up on each call, so reads follow a screen that has been replaced.
		OrderDetailPartialPayment fragment = (OrderDetailPartialPayment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	private static String latestMessage() {
		// Returns null while no dialog is showing, so the waits keep polling.
		if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
			return null;
		}
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
