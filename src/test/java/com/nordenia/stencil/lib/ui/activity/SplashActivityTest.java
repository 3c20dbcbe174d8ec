/*
 * Robolectric tests of the splash activity, driven through StartApp's launch and waitForNext. A
 * plain launch must reach the login screen and finish the splash. A missing central folder passed
 * as debug extras must stop at an error dialog that names the folder. Without the debuggable flag
 * those same extras must be ignored, so login is still reached. The last test shows the splash
 * again and recreates it while starting, and expects a single login screen.
 */
package com.nordenia.stencil.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		// The folder does not exist, so no activity starts and waitForNext gives up with null
		// after its roughly 5 s bound.
		Activity splash = StartApp.launch("target/no-such-central");
		assertEquals(null, StartApp.waitForNext(splash));
		ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("101 - LeapMobileLibrary", dialog.getTitle().toString());
		assertTrue(dialog.getMessage().toString().contains("target/no-such-central"));
	}

	@Test
	public void theStartPropertiesOfTheLaunchingIntentCountOnlyInADebuggableBuild() throws Exception {
		// Cleared the same way StartApp.launch clears it, because this test builds the splash
		// itself instead of calling launch.
		ApplicationBack.init = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Unlike StartApp.launch, this does not set FLAG_DEBUGGABLE, so the extras pointing at a
		// missing folder must have no effect.
		intent.putExtra("debug", "true").putExtra("urlleapcentral", "target/no-such-central");
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		assertEquals(LoginActivity.class, StartApp.waitForNext(splash).getClass());
	}

	@Test
	public void aSplashShownAgainOrRecreatedWhileStartingOpensOneLoginScreen() throws Exception {
		Activity splash = StartApp.launch(null);
		// A second onStart followed by recreate mimics the splash being shown again and rebuilt
		// mid-start; the second waitForNext returning null proves that no second login was
		// started.
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(splash);
		splash.recreate();
		assertEquals(LoginActivity.class, StartApp.waitForNext(splash).getClass());
		assertEquals(null, StartApp.waitForNext(splash));
	}
}
