/*
 * Stand-in for the Mobile Library's utility service (the maker's SDK, not available): the version
 * check and the last subscriber signed in on this device.
 */
package com.nordenia.leaplibrary.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class UtilityService {

	private final MobileLibraryManager manager;
	private final File central;

	UtilityService(MobileLibraryManager manager, File central) {
		this.manager = manager;
		this.central = central;
	}

	/**
	 * Compares the app's version (the startup property applicationversion) with the central
	 * folder's version.json {"version", "killed", "message", "url"}: an older app is told to
	 * update, with the message and "AdditionalData=" and the URL; killed when it may not go on.
	 */
	public void checkVersion(String accountCode, String applicationCode, String os, String device, UtilityServiceDelegate delegate) throws LeapException {
		File file = new File(central, "version.json");
		if (!file.isFile()) {
			delegate.checkVersionSuccessful();
			return;
		}
		JsonObject version;
		try (FileReader reader = new FileReader(file)) {
			version = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new LeapException(500, MobileLibraryManager.DOMAIN, e.getMessage());
		}
		if (compare(manager.getApplicationVersion(), version.get("version").getAsString()) < 0) {
			LeapException update = new LeapException(0, MobileLibraryManager.DOMAIN,
					version.get("message").getAsString() + "AdditionalData=" + version.get("url").getAsString());
			delegate.checkVersionSuccessfulILocalVersionIsMinor(true, version.get("killed").getAsBoolean(), update);
		} else {
			delegate.checkVersionSuccessful();
		}
	}

	/** Compares dotted version numbers part by part. */
	private static int compare(String local, String latest) {
		String[] a = local.split("\\.");
		String[] b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	public SubscriberInfoVO getLastSubscriberLoggedIn() throws LeapException {
		Profile last = manager.getProfileService().lastProfile();
		if (last == null) {
			return null;
		}
		SubscriberInfoVO info = new SubscriberInfoVO();
		info.subscriberId = last.subscriberId;
		info.email = last.email;
		info.anonymousId = last.anonymousId;
		return info;
	}
}
