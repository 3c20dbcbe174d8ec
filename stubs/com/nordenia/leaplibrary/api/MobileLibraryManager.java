/*
 * Stand-in for the Mobile Library (the maker's SDK, not available). Its "central server" is a
 * local folder, named by the startup property urlleapcentral (a path, or a file: URL); startup
 * fails with a LeapError when that folder does not exist. After startup it carries out the
 * folder's poison pills for this device once each, then downloads the subscribed feeds on a
 * background thread. stubs/README.md describes the folder.
 */
package com.nordenia.leaplibrary.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MobileLibraryManager {

	public static final String DOMAIN = "LeapMobileLibrary";
	public static final int ERROR_NOT_STARTED = 100;
	public static final int ERROR_CENTRAL_NOT_FOUND = 101;

	private final List<PoisonPillDelegate> poisonPills = new ArrayList<PoisonPillDelegate>();
	private final FeedService feedService = new FeedService();
	private UsageReportService usageReportService;
	private Context context;
	private File central;
	private String applicationVersion;
	private ProfileService profileService;
	private UtilityService utilityService;

	public synchronized void registerPoisonPill(PoisonPillDelegate delegate) {
		if (!poisonPills.contains(delegate)) {
			poisonPills.add(delegate);
		}
	}

	public void startup(Context context, Hashtable<String, String> properties, Object options, MobileLibraryManagerDelegate delegate) {
		final File folder = toFolder(properties.get("urlleapcentral"));
		if (folder == null || !folder.isDirectory()) {
			LeapError error = new LeapError(ERROR_CENTRAL_NOT_FOUND, DOMAIN);
			error.description = "Central server not found: " + properties.get("urlleapcentral");
			delegate.startupFailed(error);
			return;
		}
		synchronized (this) {
			this.context = context.getApplicationContext();
			this.central = folder;
			this.applicationVersion = properties.get("applicationversion");
			this.profileService = new ProfileService(this.context, folder);
			this.utilityService = new UtilityService(this, folder);
			this.usageReportService = new UsageReportService(this.context.getFilesDir());
		}
		delegate.startupSuccessful();
		executePoisonPills(folder);
		final File storage = new File(this.context.getFilesDir(), "feeds");
		new Thread(new Runnable() {
			@Override
			public void run() {
				feedService.sync(folder, storage);
			}
		}, "feeds").start();
	}

	/**
	 * poisonpill.json lists {"id", "accountCode", "subscriberId"}; each id is carried out once.
	 */
	private void executePoisonPills(File folder) {
		File file = new File(folder, "poisonpill.json");
		if (!file.isFile()) {
			return;
		}
		SharedPreferences done = context.getSharedPreferences("leap_poisonpills", Context.MODE_PRIVATE);
		try (FileReader reader = new FileReader(file)) {
			for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject pill = element.getAsJsonObject();
				String id = pill.get("id").getAsString();
				if (!done.getBoolean(id, false)) {
					done.edit().putBoolean(id, true).commit();
					List<PoisonPillDelegate> delegates;
					synchronized (this) {
						delegates = new ArrayList<PoisonPillDelegate>(poisonPills);
					}
					for (PoisonPillDelegate delegate : delegates) {
						delegate.execute(pill.get("accountCode").getAsString(), pill.get("subscriberId").getAsString());
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Poison pills not read: " + e);
		}
	}

	public void shutdown(MobileLibraryManagerDelegate delegate) {
		synchronized (this) {
			central = null;
		}
		delegate.shutdownSuccessful();
	}

	public synchronized UtilityService getUtilityService() throws LeapException {
		checkStarted();
		return utilityService;
	}

	public synchronized ProfileService getProfileService() throws LeapException {
		checkStarted();
		return profileService;
	}

	public FeedService getFeedService() {
		return feedService;
	}

	public synchronized UsageReportService getUsageReportService() throws LeapException {
		checkStarted();
		return usageReportService;
	}

	synchronized String getApplicationVersion() {
		return applicationVersion;
	}

	/** The central folder, which the messaging stand-in answers from. */
	public synchronized File getCentral() throws LeapException {
		checkStarted();
		return central;
	}

	public boolean isConciliationMode() {
		return false;
	}

	public void trackActivityStart(Activity activity) {
	}

	public void trackActivityStop(Activity activity) {
	}

	private void checkStarted() throws LeapException {
		if (central == null) {
			throw new LeapException(ERROR_NOT_STARTED, DOMAIN, "The Mobile Library has not been started");
		}
	}

	private static File toFolder(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		return new File(url.startsWith("file:") ? url.substring("file:".length()).replaceFirst("^//", "") : url);
	}
}
