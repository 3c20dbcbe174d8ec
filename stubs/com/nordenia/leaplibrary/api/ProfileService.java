/*
 * Stand-in for the Mobile Library's sign-in (a plain sign-in stand-in, not rebuilt): the profiles
 * that signed in on this device are kept in the app's preferences; the current one is the last
 * signed in that has not logged out.
 */
package com.nordenia.leaplibrary.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public class ProfileService {

	static final String PREFERENCES = "leap_profiles";
	static final String CURRENT = "current";
	static final String LAST = "last";

	static final int ERROR_LOGIN = 201;

	private final SharedPreferences preferences;
	private final File central;
	private final Gson gson = new Gson();

	ProfileService(Context context, File central) {
		this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		this.central = central;
	}

	public SubscriberInfoVOList localProfileEmailList() throws LeapException {
		SubscriberInfoVOList list = new SubscriberInfoVOList();
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith("profile:")) {
				Profile profile = gson.fromJson(preferences.getString(key, null), Profile.class);
				SubscriberInfoVO info = new SubscriberInfoVO();
				info.subscriberId = profile.subscriberId;
				info.email = profile.email;
				info.anonymousId = profile.anonymousId;
				list.add(info);
			}
		}
		return list;
	}

	public Profile getCurrentProfile() throws LeapException {
		String email = preferences.getString(CURRENT, null);
		return email == null ? null : gson.fromJson(preferences.getString("profile:" + email, null), Profile.class);
	}

	/**
	 * Signs in a member of the central folder's profiles.json whose email and pin match, and keeps
	 * the profile on this device.
	 */
	public Profile login(String email, String pin) throws LeapException {
		try (FileReader reader = new FileReader(new File(central, "profiles.json"))) {
			for (Member member : gson.fromJson(reader, Member[].class)) {
				if (member.email.equalsIgnoreCase(email) && pin.equals(member.pin)) {
					Profile profile = new Profile();
					profile.subscriberId = member.subscriberId;
					profile.email = member.email;
					profile.firstName = member.firstName;
					profile.lastName = member.lastName;
					profile.extensions = member.extensions;
					keep(profile);
					return profile;
				}
			}
		} catch (IOException e) {
			throw new LeapException(ERROR_LOGIN, MobileLibraryManager.DOMAIN, e.getMessage());
		}
		throw new LeapException(ERROR_LOGIN, MobileLibraryManager.DOMAIN, "Wrong user or PIN");
	}

	/**
	 * Signs the anonymous subscriber of this device in again, or a new one when there is none.
	 */
	public Profile loginAnonymous() throws LeapException {
		Profile profile = lastProfile();
		if (profile == null || profile.anonymousId == null) {
			profile = new Profile();
			profile.anonymousId = UUID.randomUUID().toString();
			profile.subscriberId = profile.anonymousId;
			profile.email = profile.anonymousId;
		}
		keep(profile);
		return profile;
	}

	public void logout() throws LeapException {
		preferences.edit().remove(CURRENT).commit();
	}

	private void keep(Profile profile) {
		preferences.edit().putString("profile:" + profile.email, gson.toJson(profile)).putString(CURRENT, profile.email)
				.putString(LAST, profile.email).commit();
	}

	Profile lastProfile() {
		String email = preferences.getString(LAST, null);
		return email == null ? null : gson.fromJson(preferences.getString("profile:" + email, null), Profile.class);
	}

	/** A member as profiles.json lists it, with the PIN it signs in with. */
	private static class Member extends Profile {
		String pin;
	}
}
