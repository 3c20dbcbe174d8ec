/*
 * Walks the app from its launcher activity through each screen it starts, to look at rather than
 * to assert on. launch builds and sets up the launcher activity and, when given a folder, fills
 * the debug extras from the app's string resources. waitForNext idles the main looper until an
 * intent has been started and turns that intent into a set-up activity. start chains the two until
 * no next screen appears, handing each window and any new dialog to save, which renders the view
 * and then prints its texts through printTexts. SplashActivityTest and SignInTest reuse launch and
 * waitForNext.
 */
package com.nordenia.stencil.lib.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.nordenia.stencil.lib.ApplicationBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (Android is the host): starts the activity of the manifest's
 * launcher intent, saves a PNG of each screen it reaches under target/ and prints its texts.
 * Run: mvn test -Dtest=StartApp [-Dcentral=FOLDER]; FOLDER is the Mobile Library stand-in's
 * central folder (default: the URL_CENTRAL resource). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = launch(System.getProperty("central"));
		// Holds the last dialog saved, so a dialog that stays the latest across later screens is
		// saved only once.
		Dialog shown = null;
		for (int screen = 1; activity != null; screen++) {
			// The next activity is awaited before anything is saved, so the current window has had
			// its looper work run by the time it is drawn.
			Activity next = waitForNext(activity);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a dialog that is new and still showing is saved, numbered with the current
			// screen.
			if (dialog != null && dialog != shown && dialog.isShowing()) {
				shown = dialog;
				save(dialog.getWindow().getDecorView(), "screen" + screen + "-dialog");
			}
			save(activity.getWindow().getDecorView(), "screen" + screen + "-" + activity.getClass().getSimpleName());
			activity = next;
		}
	}

	/** Launches the launcher activity; a central folder is passed as SplashActivity's debug extras. */
	public static Activity launch(String central) throws Exception {
		// Reset before every launch, so repeated launches within one test, as in SignInTest, all
		// start from the same flag value.
		ApplicationBack.init = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (central != null) {
			// keys and resources are parallel arrays: the extra at index i takes the string
			// resource at index i, or "false" where that entry is null (logMode and
			// autoacceptoondemand).
			String[] keys = { "applicationcode", "applicationversion", "urlwebsocket", "priorityfeeds", "logMode", "accountcode",
					"activationcode", "max_use_reports_queue_size", "excludedreports", "autoacceptoondemand", "timeoutinseconds" };
			String[] resources = { "APPLICATION_CODE", "APPLICATION_VERSION", "URL_WEBSOCKET", "PRIORITY_FEEDS", null, "ACCOUNT_CODE",
					"ACTIVATION_CODE", "MAX_USE_REPORTS_QUEUESIZE", "EXCLUDED_REPORTS", null, "BackgroundTimeoutInSeconds" };
			// The splash takes these extras only in a debuggable build.
			app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			intent.putExtra("debug", "true").putExtra("urlleapcentral", central);
			for (int i = 0; i < keys.length; i++) {
				// getIdentifier returns 0 for an unknown resource name, and getString(0) then
				// throws, so every name listed here must exist in the app.
				intent.putExtra(keys[i], resources[i] == null ? "false"
						: app.getString(app.getResources().getIdentifier(resources[i], "string", app.getPackageName())));
			}
		}
		// The class comes from the manifest's launch intent, so this follows whatever activity the
		// manifest names as launcher.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Runs the main looper until the activity starts another one (null after 5 s without one). */
	public static Activity waitForNext(Activity activity) throws Exception {
		// 100 rounds of idle plus a 50 ms sleep bound the wait to about 5 s of sleeping; the sleep
		// gives background threads time to post work to the looper.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent it returns, so a later call for the same
			// start yields null, which SplashActivityTest relies on.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				// The started activity is built and set up here rather than by the framework, so
				// the caller gets it already created, started and resumed.
				return Robolectric.buildActivity(type, started).setup().get();
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void save(View root, String name) throws Exception {
		// A window that was never laid out has width 0; it is then measured at 640 px wide (320 *
		// 2) with unbounded height and laid out at its measured size.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(320 * 2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target/ must already exist there.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " (target/" + name + ".png)");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so an empty input field still prints its hint.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + text.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
