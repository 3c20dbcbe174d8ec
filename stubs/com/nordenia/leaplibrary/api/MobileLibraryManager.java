/*
 * Stand-in for the Mobile Library (the maker's SDK, not available). Its "central server" is a
 * local folder, named by the startup property urlleapcentral (a path, or a file: URL); startup
 * fails with a LeapError when that folder does not exist. stubs/README.md describes the folder.
 */
package com.nordenia.leaplibrary.api;

import android.app.Activity;
import android.content.Context;

import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MobileLibraryManager {

	public static final String DOMAIN = "MobileLibrary";
	public static final int ERROR_NOT_STARTED = 100;
	public static final int ERROR_CENTRAL_NOT_FOUND = 101;

	private final List<PoisonPillDelegate> poisonPills = new ArrayList<PoisonPillDelegate>();
	private Context context;
	private Hashtable<String, String> properties;
	private File central;
	private ProfileService profileService;
	private UtilityService utilityService;

	public synchronized void registerPoisonPill(PoisonPillDelegate delegate) {
		if (!poisonPills.contains(delegate)) {
			poisonPills.add(delegate);
		}
	}

	public void startup(Context context, Hashtable<String, String> properties, Object options, MobileLibraryManagerDelegate delegate) {
		File folder = toFolder(properties.get("urlleapcentral"));
		if (folder == null || !folder.isDirectory()) {
			LeapError error = new LeapError(ERROR_CENTRAL_NOT_FOUND, DOMAIN);
			error.description = "Central server not found: " + properties.get("urlleapcentral");
			delegate.startupFailed(error);
			return;
		}
		synchronized (this) {
			this.context = context.getApplicationContext();
			this.properties = properties;
			this.central = folder;
			this.profileService = new ProfileService(this.context, folder);
			this.utilityService = new UtilityService(this, folder);
		}
		delegate.startupSuccessful();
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

	public boolean isConciliationMode() {
		return false;
	}

	public void trackActivityStart(Activity activity) {
	}

	public void trackActivityStop(Activity activity) {
	}

	/** The startup property that the app passed under this key. */
	public synchronized String getProperty(String key) {
		return properties == null ? null : properties.get(key);
	}

	/** The central folder, or null before startup. */
	public synchronized File getCentral() {
		return central;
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
