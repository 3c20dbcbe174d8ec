/*
 * Sign-in and main-screen tests that start the app through StartApp on a temporary central folder
 * with a single profile and, when given, a version file. loginScreen writes that folder and
 * returns the login activity reached from the splash. signIn fills in the user and pin fields,
 * clicks the login button and returns whatever activity starts next, or null. The tests cover an
 * empty pin, the drawer and logout, an anonymous session resumed on a second start, the orders
 * choice, help, purchase expiry after the first timer, an outdated version and unlocking with the
 * pin.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.ui.cashcarry.order.MyOrdersFragment;
import com.nordenia.networkbuilder.ui.order.OrdersFragment;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.StartApp;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.OrderFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Sign-in and the main screen from the app's start, on a central folder with one member.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A null version writes no version.json; any other value is written as the file's JSON as is.
	 */
	private Activity loginScreen(String version) throws Exception {
		File central = temp.newFolder("central");
		// The single profile; its pin 1234 is what signIn must send to get past login.
		TestApp.write(central, "profiles.json", "[{\"email\": \"ana@example.com\", \"pin\": \"1234\", \"subscriberId\": \"S-1\"}]");
		if (version != null) {
			TestApp.write(central, "version.json", version);
		}
		// Passing the folder path makes launch put it in the debug extras, and the first screen
		// started after the splash must be LoginActivity.
		Activity login = StartApp.waitForNext(StartApp.launch(central.getPath()));
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	private Activity signIn(Activity login, String pin) throws Exception {
		((EditText) login.findViewById(R.id.stencil__login_user)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.stencil__login_pin)).setText(pin);
		login.findViewById(R.id.stencil__login_button).performClick();
		// Returns null when nothing starts within waitForNext's bound, which is how a rejected
		// sign-in shows up here.
		return StartApp.waitForNext(login);
	}

	@Test
	public void signInReachesTheMainScreenWithItsMenuAndLogoutReturnsToLogin() throws Exception {
		Activity login = loginScreen(null);
		// An empty pin starts no activity and shows a toast with the empty-login text instead.
		assertNull(signIn(login, ""));
		assertEquals(login.getString(R.string.stencil__login_empty), ShadowToast.getTextOfLatestToast());

		Activity main = signIn(login, "1234");
		assertEquals(WSHMainActivity.class, main.getClass());
		// The default true makes the assertion fail if the extra is missing, so the main screen
		// must be started with it explicitly false.
		assertFalse(main.getIntent().getBooleanExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, true));
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		// The drawer is expected to hold 10 entries, and the last one is used as logout below.
		assertEquals(1 + 9, menu.getAdapter().getCount());

		int logout = menu.getAdapter().getCount() - 1;
		// The click passes a null view, with position and id both set to the index.
		menu.performItemClick(null, logout, logout);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class, StartApp.waitForNext(main).getClass());
	}

	@Test
	public void goingOnWithoutSigningInStartsAnAnonymousSessionThatTheNextStartResumes() throws Exception {
		Activity login = loginScreen(null);
		login.findViewById(R.id.stencil__login_anonymous).performClick();
		WSHMainActivity main = (WSHMainActivity) StartApp.waitForNext(login);
		assertTrue(main.isAnonymous());
		assertEquals(main.getString(R.string.stencil__menu_login), ((TextView) main.findViewById(R.id.stencil__menu_login_button)).getText().toString());

		// temp.getRoot() + "/central" is the folder loginScreen created, and a second start on it
		// must go from the splash straight to an anonymous main screen.
		WSHMainActivity again = (WSHMainActivity) StartApp.waitForNext(StartApp.launch(temp.getRoot() + "/central"));
		assertTrue(again.isAnonymous());
	}

	@Test
	public void theOrdersItemOffersTheOrdersScreensOfTheApp() throws Exception {
		WSHMainActivity main = (WSHMainActivity) signIn(loginScreen(null), "1234");
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		// Entry 4 opens a dialog with three choices, and each choice must put the fragment at the
		// same index in screens into the content frame.
		menu.performItemClick(null, 4, 4);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, choice.getListView().getCount());
		Class<?>[] screens = { MyOrdersFragment.class, OrdersFragment.class, OrderFragment.class };
		for (int i = 0; i < screens.length; i++) {
			choice.getListView().performItemClick(null, i, i);
			// Fragment transactions commit on the main looper, so it is idled before the content
			// frame is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
	}

	@Test
	public void helpShowsItsText() throws Exception {
		Activity login = loginScreen(null);
		login.findViewById(R.id.stencil__login_help).performClick();
		// The help activity is built from the intent that the login screen started, and its body
		// must equal the HelpDeskUrl string.
		Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(login.getString(R.string.HelpDeskUrl), ((TextView) help.findViewById(R.id.stencil__help_body)).getText().toString());
	}

	@Test
	public void anExpiredPurchaseIsNotifiedAfterSignIn() throws Exception {
		Activity main = signIn(loginScreen(null), "1234");
		// STENCIL_TIMER_INITIAL is parsed as milliseconds; idling that long lets the first timer
		// run, and the latest dialog must then show the purchase-expired text.
		shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(main.getString(R.string.STENCIL_TIMER_INITIAL)), TimeUnit.MILLISECONDS);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(main.getString(R.string.stencil__purchase_expired), message.getText().toString());
	}

	@Test
	public void anOutOfDateVersionShowsItsMessageAndUrl() throws Exception {
		// With killed false, the dialog text is expected to be the message and the url joined by a
		// newline.
		loginScreen("{\"version\": \"2.0\", \"killed\": false, \"message\": \"Please update\", \"url\": \"http://localhost/app\"}");
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Please update\nhttp://localhost/app", message.getText().toString());
	}

	@Test
	public void aLockedSessionAsksForThePinAgain() throws Exception {
		Activity main = signIn(loginScreen(null), "1234");
		((WSHMainActivity) main).lockApp();
		// lockApp starts UnlockActivity, which is built here from that started intent.
		Activity unlock = Robolectric.buildActivity(UnlockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(main.getString(R.string.stencil__unlock_session_expired),
				((TextView) unlock.findViewById(R.id.stencil__unlock_message)).getText().toString());
		((EditText) unlock.findViewById(R.id.stencil__unlock_pin)).setText("9999");
		unlock.findViewById(R.id.stencil__unlock_button).performClick();
		// A wrong pin leaves the unlock screen open, while the profile's pin 1234 finishes it.
		assertFalse(unlock.isFinishing());
		((EditText) unlock.findViewById(R.id.stencil__unlock_pin)).setText("1234");
		unlock.findViewById(R.id.stencil__unlock_button).performClick();
		assertTrue(unlock.isFinishing());
	}
}
