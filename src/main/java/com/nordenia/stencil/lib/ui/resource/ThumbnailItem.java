package com.nordenia.stencil.lib.ui.resource;

/**
 * What a thumbnail is drawn from: the image (or video) file, and whether it stands for a stack of
 * items, shows the play sign and the new-content badge.
 */
public class ThumbnailItem {
	public String imagePath;
	public boolean hasMultipleItems;
	public boolean hasPlayImage;
	public boolean hasUnreadedItems;
}
