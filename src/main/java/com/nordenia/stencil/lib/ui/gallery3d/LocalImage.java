package com.nordenia.stencil.lib.ui.gallery3d;

/**
 * An image file of a local folder, named by a path of the form ITEM_PATH + URL-encoded folder +
 * "/" + file name, as in the "media-item-path" that {@link PhotoPage} reads.
 */
public class LocalImage {

	public static final String ITEM_PATH = "/local/image/item/";
}
