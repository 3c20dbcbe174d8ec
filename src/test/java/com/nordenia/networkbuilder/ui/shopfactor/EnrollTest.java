package com.nordenia.networkbuilder.ui.shopfactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Pre-enrollment and enrollment from the app's start, through the menu's account item.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File central;
	private Activity main;

	/** Signs in and picks an entry of the account item. */
	private void openAccount(int entry) throws Exception {
		central = temp.newFolder("central");
		TestApp.write(central, "profiles.json", "[{\"email\": \"ana@example.com\", \"pin\": \"1234\", \"subscriberId\": \"S-1001\"}]");
		TestApp.write(central, "members.json", "[{\"CorporateID\": \"S-1001\", \"UserName\": \"ana.lopez\", \"Status\": \"Active\"},"
				+ " {\"CorporateID\": \"S-1003\", \"UserName\": \"dan.reyes\", \"Status\": \"Invalid\"}]");
		Activity login = StartApp.waitForNext(StartApp.launch(central.getPath()));
		((EditText) login.findViewById(R.id.stencil__login_user)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.stencil__login_pin)).setText("1234");
		login.findViewById(R.id.stencil__login_button).performClick();
		main = StartApp.waitForNext(login);
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		menu.performItemClick(null, 8, 8);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
		TestApp.idleUntil(() -> main.getActionBar().getCustomView() != null);
	}

	private void next() {
		main.getActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
	}

	private String awaitMessage(final String expected) throws Exception {
		TestApp.idleUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
			return message != null && message.getText().toString().contains(expected);
		});
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aSponsorIsCheckedAndALeadIsRegistered() throws Exception {
		openAccount(0);
		EditText sponsor = (EditText) main.findViewById(R.id.limu__sponsor_code);
		for (String refused : new String[] { "X-999", "S-1003" }) {
			sponsor.setText(refused);
			next();
			assertEquals(main.getString(R.string.stencil__enroll_sponsor_invalid_value), awaitMessage(main.getString(R.string.stencil__enroll_sponsor_invalid_value)));
			ShadowDialog.getLatestDialog().dismiss();
		}
		// a reply without a Member or a status message
		((SponsorFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame)).onResponse("ValidateMember", "{}");
		assertEquals(main.getString(R.string.stencil__enroll_sponsor_invalid_value), awaitMessage(main.getString(R.string.stencil__enroll_sponsor_invalid_value)));
		ShadowDialog.getLatestDialog().dismiss();
		sponsor.setText("S-1001");
		next();
		assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.networkbuilder__pre_enroll_first_name) != null));

		EditText first = (EditText) main.findViewById(R.id.networkbuilder__pre_enroll_first_name);
		((EditText) main.findViewById(R.id.networkbuilder__pre_enroll_last_name)).setText("Ruiz");
		((EditText) main.findViewById(R.id.networkbuilder__pre_enroll_email)).setText("lia@example.com");
		main.findViewById(R.id.stencil__submit_button).performClick();
		awaitMessage("FirstName is required");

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
		main.onBackPressed();
		assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.networkbuilder__pre_enroll_first_name) == null));
		((EditText) main.findViewById(R.id.limu__sponsor_code)).setText("X-999");
		next();
		assertEquals(main.getString(R.string.stencil__enroll_sponsor_invalid_value), awaitMessage(main.getString(R.string.stencil__enroll_sponsor_invalid_value)));
	}

	@Test
	public void anEnrollmentShowsTheNewEnrolleesId() throws Exception {
		openAccount(1);
		TestApp.idleUntil(() -> main.findViewById(R.id.cashcarry__payment_pending) != null);
		assertEquals(main.getString(R.string.cash_carry_pending_payment, 0.0),
				((TextView) main.findViewById(R.id.cashcarry__payment_pending)).getText().toString());
		// nothing is due: the card page's amount 0 settles it, and the enrollment is sent
		((EditText) main.findViewById(R.id.cashcarry__card_amount)).setText("0");
		next();
		assertEquals(main.getString(R.string.stencil__enroll_success, "ENR-1001"), awaitMessage("ENR-1001"));
	}
}
