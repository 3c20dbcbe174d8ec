/*
 * Robolectric tests of the suggestions dialog, each run against its own temporary folder that
 * TestApp.signIn is given. The first test checks that the send button starts disabled. An unpaid
 * send then gets the purchase-expired message and leaves messages/received.json absent. After
 * TestApp.setPaid and a new sign-in, the same text gets the thanks message and is found in that
 * file. The second test closes the dialog right after sending and checks that the dialog is gone
 * and the message file is still written.
 */
package com.nordenia.stencil.lib.ui.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsDialogFragmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void suggestionIsSentOnlyWhenPaidAndNotEmpty() throws Exception {
		// Sign-in is pointed at this folder, and the test reads messages/received.json inside it
		// to tell whether a suggestion was sent.
		final File central = temp.newFolder("central");
		TestApp.signIn(central);
		FragmentActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		final SuggestionsDialogFragment dialog = new SuggestionsDialogFragment();
		dialog.show(host.getSupportFragmentManager(), null);
		// The dialog's view is built only once the fragment transaction has run, so getView stays
		// null until the main thread is idled.
		TestApp.idleUntil(() -> dialog.getView() != null);
		Button send = (Button) dialog.getView().findViewById(R.id.stencil__suggestions_buttonsend);
		// With the text field still empty, the send button is disabled.
		assertFalse(send.isEnabled());

		((EditText) dialog.getView().findViewById(R.id.stencil__suggestions_edit)).setText("More colours, please");
		send.performClick();
		assertEquals(host.getString(R.string.stencil__purchase_expired), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// The unpaid click must not have delivered anything to the folder.
		assertFalse(new File(central, "messages/received.json").exists());

		// From here the subscriber counts as paid; the second round signs in again and uses a new
		// activity and dialog.
		TestApp.setPaid();
		TestApp.signIn(central);
		FragmentActivity paidHost = Robolectric.buildActivity(LoginActivity.class).setup().get();
		final SuggestionsDialogFragment paidDialog = new SuggestionsDialogFragment();
		paidDialog.show(paidHost.getSupportFragmentManager(), null);
		TestApp.idleUntil(() -> paidDialog.getView() != null);
		((EditText) paidDialog.getView().findViewById(R.id.stencil__suggestions_edit)).setText("More colours, please");
		paidDialog.getView().findViewById(R.id.stencil__suggestions_buttonsend).performClick();
		final String thanks = paidHost.getString(R.string.stencil__suggestions_thanks);
		// Sending completes asynchronously, so the test polls; idleUntil's result is asserted, so
		// the test fails if the thanks text never appears.
		assertTrue(TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getLatestDialog may still be the earlier expired-purchase dialog, or null.
				// Comparing the text means only the thanks dialog ends the wait, and the null
				// check keeps polling from throwing.
				TextView message = ShadowDialog.getLatestDialog() == null ? null : (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
				return message != null && thanks.equals(message.getText().toString());
			}
		}));
		// The delivered file must contain the exact text typed into the field.
		assertTrue(new String(Files.readAllBytes(new File(central, "messages/received.json").toPath())).contains("More colours, please"));
	}

	@Test
	public void closingWhileTheSuggestionIsSentLeavesNoAnswerToShow() throws Exception {
		final File central = temp.newFolder("central");
		TestApp.setPaid();
		TestApp.signIn(central);
		final FragmentActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		final SuggestionsDialogFragment dialog = new SuggestionsDialogFragment();
		dialog.show(host.getSupportFragmentManager(), null);
		TestApp.idleUntil(() -> dialog.getView() != null);
		((EditText) dialog.getView().findViewById(R.id.stencil__suggestions_edit)).setText("More colours, please");
		// Close is clicked straight after send, before the send has had time to complete.
		dialog.getView().findViewById(R.id.stencil__suggestions_buttonsend).performClick();
		dialog.getView().findViewById(R.id.stencil__suggestions_buttonclose).performClick();
		// Waits until the fragment manager holds no fragments, meaning the dialog was removed.
		assertTrue(TestApp.idleUntil(() -> host.getSupportFragmentManager().getFragments().isEmpty()));
		// The suggestion is still delivered even though the dialog closed first.
		assertTrue(new File(central, "messages/received.json").isFile());
	}
}
