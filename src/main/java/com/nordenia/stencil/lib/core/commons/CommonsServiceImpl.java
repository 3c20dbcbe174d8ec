/*
 * Stores two feeds through FeedModule and answers from the provider: settings from their own
 * table, and login and enrollment files from the commons assets, picked by type. It also starts a
 * full feed reconciliation, after which the feed observers are notified with null rather than a
 * feed id.
 */
package com.nordenia.stencil.lib.core.commons;

import android.database.Cursor;
import android.net.Uri;

import com.google.inject.Singleton;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.FeedModule;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the settings feed and the commons feed, whose assets are told apart by their type in
 * custom4 (LoginIcon, LoginBackground, EnrollTermsConditions).
 */
@Singleton
public class CommonsServiceImpl extends FeedModule implements CommonsService {

	@Override
	protected Map<String, Uri> getFeeds() {
		StencilContentUri content = new StencilContentUri(context);
		Map<String, Uri> feeds = new LinkedHashMap<String, Uri>();
		feeds.put(context.getString(R.string.STENCIL_FEED_SETTINGS), content.getSettingUri());
		feeds.put(context.getString(R.string.STENCIL_FEED_COMMONS), content.getAssetUri());
		return feeds;
	}

	@Override
	public int getPriority() {
		// The lowest priority here, so commons is prepared before catalogs (priority 1).
		return 0;
	}

	@Override
	public String getLoginIcon(String feedId) {
		// The feed id is the caller's, so any asset feed can be searched, not only the commons
		// feed.
		return getAssetPath(feedId, "LoginIcon");
	}

	@Override
	public String getLoginBackground(String feedId) {
		return getAssetPath(feedId, "LoginBackground");
	}

	@Override
	public String getEnrollTermsConditions(String feedId) {
		return getAssetPath(feedId, "EnrollTermsConditions");
	}

	@Override
	public List<Setting> getSettings() {
		List<Setting> settings = new ArrayList<Setting>();
		// Every row of the settings table, in the provider's order; an empty table gives an empty
		// list.
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getSettingUri(),
				new String[] { "key", "value" }, null, null, null);
		while (cursor.moveToNext()) {
			Setting setting = new Setting();
			setting.key = cursor.getString(0);
			setting.value = cursor.getString(1);
			settings.add(setting);
		}
		cursor.close();
		return settings;
	}

	/**
	 * Downloads the feeds again, then tells the feed observers with null.
	 */
	@Override
	public void reconciliate() throws LeapException {
		try {
			feedingModuleManager.getFeedService().reconcile();
			// Sent only after reconcile returns, so observers can take null as the end of the
			// whole pass.
			feedsObservable.notifyObservers(null);
		} catch (DataAccessException e) {
			// The data error is raised again as a Mobile Library not-started error, keeping only
			// its message.
			throw new LeapException(MobileLibraryManager.ERROR_NOT_STARTED, MobileLibraryManager.DOMAIN, e.getMessage());
		}
	}

	/**
	 * @return the content path of the feed's asset of that type, or null when there is none.
	 */
	private String getAssetPath(String feedId, String type) {
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getAssetUri(), new String[] { "contentpath" },
				"feedid=? AND custom4=?", new String[] { feedId, type }, null);
		// Only the first row counts; with no sort order, which of several assets of one type is
		// returned is not fixed.
		String path = cursor.moveToNext() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}
}
