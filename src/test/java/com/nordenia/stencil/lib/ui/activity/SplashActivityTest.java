package com.nordenia.stencil.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launcherStartsTheMobileLibraryAndOpensTheLoginScreen() throws Exception {
		Activity splash = StartApp.launch(null);
		Activity next = StartApp.waitForNext(splash);
		assertEquals(LoginActivity.class, next.getClass());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void missingCentralFolderShowsTheErrorDialog() throws Exception {
		Activity splash = StartApp.launch("target/no-such-central");
		assertEquals(null, StartApp.waitForNext(splash));
		ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("101 - LeapMobileLibrary", dialog.getTitle().toString());
		assertTrue(dialog.getMessage().toString().contains("target/no-such-central"));
	}
}
