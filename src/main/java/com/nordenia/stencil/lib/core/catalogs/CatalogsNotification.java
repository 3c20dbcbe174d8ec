/*
 * Carries one snapshot of the catalogs to observers; nothing in it changes after construction.
 */
package com.nordenia.stencil.lib.core.catalogs;

/**
 * The catalogs' state that catalog observers are told while a catalog downloads.
 */
public class CatalogsNotification implements CatalogsService.Notification {

	private final int count;
	private final String downloadingName;
	private final float downloadingPercentage;
	private final boolean hasUnread;

	public CatalogsNotification(int count, String downloadingName, float downloadingPercentage, boolean hasUnread) {
		this.count = count;
		this.downloadingName = downloadingName;
		this.downloadingPercentage = downloadingPercentage;
		this.hasUnread = hasUnread;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public String getDownloadingName() {
		return downloadingName;
	}

	@Override
	public float getDownloadingPercentage() {
		return downloadingPercentage;
	}

	@Override
	public boolean hasUnread() {
		return hasUnread;
	}

	@Override
	public boolean isDownloading() {
		// Progress 1F marks the end: the service sends 1F with a null name after storing the feed
		// or a read mark, while a step such as 0.4F counts as downloading.
		return downloadingPercentage < 1F;
	}
}
