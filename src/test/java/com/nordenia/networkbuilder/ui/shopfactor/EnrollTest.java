/*
 * Runs enrollment the way a user reaches it. openAccount writes members and profiles into a
 * temporary central folder, launches the app on it, signs in, and picks an entry of the account
 * menu item. Entry 0 leads to the sponsor check and lead form, and entry 1 to the payment pages.
 * Steps advance through next(), the bar's right button, and results are read from the latest
 * dialog's message through awaitMessage. The card tests start a CardGateway and put its URL into
 * the settings feed before the app starts, and stop it when done.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.ui.cashcarry.CardInfoFragment;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.gateway.CardGateway;

/**
 * Pre-enrollment and enrollment from the app's start, through the menu's account item.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Kept after openAccount so that a test can read files the app writes there, such as the lead.
	 */
	private File central;
	private Activity main;
	/** The settings feed's records, when a test gives them. */
	private String settings;

	/** Signs in and picks an entry of the account item. */
	private void openAccount(int entry) throws Exception {
		central = temp.newFolder("central");
		TestApp.write(central, "profiles.json", "[{\"email\": \"ana@example.com\", \"pin\": \"1234\", \"subscriberId\": \"S-1001\"}]");
		// Two members: S-1001 is Active and S-1003 is Invalid. The sponsor test expects the
		// invalid one to be refused in the same way as an unknown code.
		TestApp.write(central, "members.json", "[{\"CorporateID\": \"S-1001\", \"UserName\": \"ana.lopez\", \"Status\": \"Active\"},"
				+ " {\"CorporateID\": \"S-1003\", \"UserName\": \"dan.reyes\", \"Status\": \"Invalid\"}]");
		// Written only when a test set settings before calling, as openCardPayment does. Otherwise
		// the app starts with no settings records file.
		if (settings != null) {
			TestApp.write(central, "feeds/settings/records.json", settings);
		}
		// waitForNext returns the activity the app moves to: here the login screen, and after the
		// login tap the main screen.
		Activity login = StartApp.waitForNext(StartApp.launch(central.getPath()));
		((EditText) login.findViewById(R.id.stencil__login_user)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.stencil__login_pin)).setText("1234");
		login.findViewById(R.id.stencil__login_button).performClick();
		main = StartApp.waitForNext(login);
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		// Row 8 of the left drawer is the account item. Its chooser dialog lists the entries,
		// which are picked by position.
		menu.performItemClick(null, 8, 8);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
		// The flow has started once the custom bar exists, since next() clicks a button in it.
		TestApp.idleUntil(() -> main.getActionBar().getCustomView() != null);
	}

	private void next() {
		main.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
	}

	private String awaitMessage(final String expected) throws Exception {
		// Waits on the message text rather than on any dialog, since an earlier dismissed dialog
		// can still be the latest one.
		TestApp.idleUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
			return message != null && message.getText().toString().contains(expected);
		});
		// Returns the full message, so a caller can assert the whole text after waiting on part of
		// it.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aSponsorIsCheckedAndALeadIsRegistered() throws Exception {
		openAccount(0);
		EditText sponsor = (EditText) main.findViewById(R.id.limu__sponsor_code);
		// One code matches no member and the other matches the Invalid member. Both must give the
		// invalid-sponsor message.
		for (String refused : new String[] { "X-999", "S-1003" }) {
			sponsor.setText(refused);
			next();
			assertEquals(main.getString(R.string.stencil__enroll_sponsor_invalid_value), awaitMessage(main.getString(R.string.stencil__enroll_sponsor_invalid_value)));
			// Dismissed so that the next round waits on a new dialog.
			ShadowDialog.getLatestDialog().dismiss();
		}
		// a reply without a Member or a status message
		((SponsorFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame)).onResponse("ValidateMember", "{}");
		// An empty reply fed straight to the fragment's response handler is also treated as
		// invalid.
		assertEquals(main.getString(R.string.stencil__enroll_sponsor_invalid_value), awaitMessage(main.getString(R.string.stencil__enroll_sponsor_invalid_value)));
		ShadowDialog.getLatestDialog().dismiss();
		// The Active member passes, and the lead form replaces the sponsor page.
		sponsor.setText("S-1001");
		next();
		assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.networkbuilder__pre_enroll_first_name) != null));

		// First name stays empty for the first submit, which must stop with the required-field
		// message.
		EditText first = (EditText) main.findViewById(R.id.networkbuilder__pre_enroll_first_name);
		((EditText) main.findViewById(R.id.networkbuilder__pre_enroll_last_name)).setText("Ruiz");
		((EditText) main.findViewById(R.id.networkbuilder__pre_enroll_email)).setText("lia@example.com");
		main.findViewById(R.id.stencil__submit_button).performClick();
		awaitMessage("FirstName is required");

		// A successful submit clears the form and writes leads/LEAD-1001.json in central, carrying
		// the sponsor's UserName from members.json.
		first.setText("Lia");
		main.findViewById(R.id.stencil__submit_button).performClick();
		awaitMessage(main.getString(R.string.networkbuilder__pre_enroll_success));
		assertEquals("", first.getText().toString());
		String lead = new String(java.nio.file.Files.readAllBytes(new File(central, "leads/LEAD-1001.json").toPath()));
		assertTrue(lead.contains("\"SponsorUserName\":\"ana.lopez\""));
	}

	@Test
	public void backFromTheLeadFormChecksTheSponsorAgain() throws Exception {
		openAccount(0);
		((EditText) main.findViewById(R.id.limu__sponsor_code)).setText("S-1001");
		next();
		assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.networkbuilder__pre_enroll_first_name) != null));
		// Going back and entering an unknown code must show the invalid message, so the earlier
		// valid check is not reused.
		main.onBackPressed();
		assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.networkbuilder__pre_enroll_first_name) == null));
		((EditText) main.findViewById(R.id.limu__sponsor_code)).setText("X-999");
		next();
		assertEquals(main.getString(R.string.stencil__enroll_sponsor_invalid_value), awaitMessage(main.getString(R.string.stencil__enroll_sponsor_invalid_value)));
	}

	@Test
	public void anEnrollmentShowsTheNewEnrolleesId() throws Exception {
		openAccount(1);
		// No totals were stored, so the pending label shows 0.0.
		TestApp.idleUntil(() -> main.findViewById(R.id.cashcarry__payment_pending) != null);
		assertEquals(main.getString(R.string.cash_carry_pending_payment, 0.0),
				((TextView) main.findViewById(R.id.cashcarry__payment_pending)).getText().toString());
		// nothing is due: the card page's amount 0 settles it, and the enrollment is sent
		((EditText) main.findViewById(R.id.cashcarry__card_amount)).setText("0");
		// An amount of 0 settles a due of zero, and the success message carries the new enrollee's
		// id.
		next();
		assertEquals(main.getString(R.string.stencil__enroll_success, "ENR-1001"), awaitMessage("ENR-1001"));
	}

	@Test
	public void aDeclinedAuthIsNotCapturedThoughItsCodesMatch() throws Exception {
		CardGateway gateway = openCardPayment();
		// The gateway declines while returning matching codes. A single recorded request shows
		// that no capture followed the auth.
		gateway.setDeclineWithMatchingCodes(true);
		next();
		awaitMessage("Declined by the issuer");
		assertEquals(1, gateway.getRequests().size());
		gateway.stop();
	}

	@Test
	public void twoCardPagesAreAuthorizedOnce() throws Exception {
		CardGateway gateway = openCardPayment();
		CardInfoAdapter pages = (CardInfoAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
		// A second card page is added through the adapter. It is filled with an empty amount once
		// its view exists.
		pages.getFragmentsInfo().add(new CardInfoFragment());
		pages.notifyDataSetChanged();
		TestApp.idleUntil(() -> pages.getFragmentsInfo().get(1).getView() != null);
		fillCard(pages.getFragmentsInfo().get(1).getView(), "");
		// With approval the run ends in success after two requests, and the second is sent as
		// TransType Force.
		gateway.setApprove(true);
		next();
		awaitMessage("ENR-1001");
		assertEquals(2, gateway.getRequests().size());
		assertEquals("Force", gateway.getRequests().get(1).get("TransType"));
		gateway.stop();
	}

	@Test
	public void aLonePointTypedFirstInTheCardAmountIsNoAmountYet() throws Exception {
		// The total of 43.5 is stored before the app starts, so the payment page shows it as
		// pending.
		new EnrollNavegationManager(RuntimeEnvironment.getApplication()).setJsonData("{\"totals\": {\"total\": 43.5}}");
		openAccount(1);
		TestApp.idleUntil(() -> main.findViewById(R.id.cashcarry__card_amount) != null);
		((EditText) main.findViewById(R.id.cashcarry__card_amount)).setText(".");
		// A lone "." counts as no amount yet, so the whole 43.5 stays pending.
		assertEquals(main.getString(R.string.cash_carry_pending_payment, 43.5),
				((TextView) main.findViewById(R.id.cashcarry__payment_pending)).getText().toString());
	}

	/** An enrollment of 43.50 to pay, with the card typed on the payment's first card page. */
	private CardGateway openCardPayment() throws Exception {
		CardGateway gateway = CardGateway.start(0);
		// The settings feed points the app's PaymentsNetworkUrl at this gateway, which is why the
		// gateway is started first.
		settings = "[{\"key\": \"PaymentsNetworkUrl\", \"value\": \"" + gateway.getUrl() + "\"}]";
		new EnrollNavegationManager(RuntimeEnvironment.getApplication()).setJsonData("{\"totals\": {\"total\": 43.5}}");
		openAccount(1);
		TestApp.idleUntil(() -> main.findViewById(R.id.cashcarry__card_amount) != null);
		// findViewById on the pager finds the first page's fields, and the amount of 43.5 covers
		// the whole total.
		fillCard(main.findViewById(R.id.pager), "43.5");
		return gateway;
	}

	/**
	 * Fills every card field of one page. Callers vary only the amount.
	 */
	private static void fillCard(View page, String amount) {
		((EditText) page.findViewById(R.id.cashcarry__card_amount)).setText(amount);
		((EditText) page.findViewById(R.id.cashcarry__card_name)).setText("Eva Ruiz");
		((EditText) page.findViewById(R.id.cashcarry__card_number)).setText("4111111111111111");
		((EditText) page.findViewById(R.id.cashcarry__card_exp_month)).setText("12");
		((EditText) page.findViewById(R.id.cashcarry__card_exp_year)).setText("2030");
		((EditText) page.findViewById(R.id.cashcarry__card_cvv)).setText("123");
		((EditText) page.findViewById(R.id.cashcarry__card_address1)).setText("2 Main St");
		((EditText) page.findViewById(R.id.cashcarry__card_zip)).setText("33602");
	}
}
