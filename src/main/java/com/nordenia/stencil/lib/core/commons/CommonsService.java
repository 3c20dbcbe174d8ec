/*
 * Contract for shared feed-level data: login icon, background and enrollment terms looked up by
 * feed id, app settings, a reconciliation step that may throw LeapException, and Observer
 * registration for feed changes.
 */
package com.nordenia.stencil.lib.core.commons;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.util.List;
import java.util.Observer;

public interface CommonsService {

	String getLoginIcon(String feedId);

	String getLoginBackground(String feedId);

	String getEnrollTermsConditions(String feedId);

	public List<Setting> getSettings();

	public void reconciliate() throws LeapException;

	void registerFeedsObserver(Observer observer);

	void unregisterFeedsObserver(Observer observer);
}
