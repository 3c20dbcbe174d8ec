package com.nordenia.stencil.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.inject.AbstractModule;
import com.google.inject.util.Modules;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.PurchaseService;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Test helpers: a central folder of the test's own, the app's start on it, sign-in, and the one
 * place where a test sets the purchase to paid.
 */
public class TestApp {

	public static <T> T get(Class<T> type) {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
	}

	public static void write(File central, String path, String text) throws IOException {
		File file = new File(central, path);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			out.write(text);
		}
	}

	/** Starts the director, as SplashActivity does, on the central folder. */
	public static void start(File central) throws InterruptedException {
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("urlleapcentral", central.getPath());
		final CountDownLatch started = new CountDownLatch(1);
		get(DirectorService.class).start(properties, new StartCallback() {
			@Override
			public void startSuccess() {
				started.countDown();
			}

			@Override
			public void startFailed(LeapError error) {
			}
		});
		assertTrue(started.await(5, TimeUnit.SECONDS));
	}

	/** Starts on the central folder with one member, signed in. */
	public static void signIn(File central) throws Exception {
		write(central, "profiles.json", "[{\"email\": \"ana@example.com\", \"pin\": \"1234\", \"subscriberId\": \"S-1\", \"firstName\": \"Ana\","
				+ " \"lastName\": \"Lopez\"}]");
		start(central);
		get(MobileLibraryManager.class).getProfileService().login("ana@example.com", "1234");
	}

	/**
	 * The purchase stand-in answers unpaid; this test-only binding answers paid. It makes a new
	 * injector, so the app is started again after it.
	 */
	public static void setPaid() {
		Application app = RuntimeEnvironment.getApplication();
		RoboGuice.setBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE,
				Modules.override(RoboGuice.newDefaultRoboModule(app), new StencilModule()).with(new AbstractModule() {
					@Override
					protected void configure() {
						bind(PurchaseService.class).toInstance(new PurchaseService() {
							@Override
							public boolean isPurchaseExpired(String subscriberId) {
								return false;
							}
						});
					}
				}));
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
