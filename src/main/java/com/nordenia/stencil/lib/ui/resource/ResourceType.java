package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;

/**
 * What a resource screen lists, with the thumbnail shown until a resource's own is ready.
 */
public enum ResourceType {
	DOCUMENT(Type.DOCUMENT, R.drawable.stencil__document_bg_simple),
	VIDEO(Type.VIDEO, R.drawable.ic_video_bg_simple),
	DOCUMENT_AND_VIDEO(Type.DOCUMENT_AND_VIDEO, R.drawable.stencil__document_bg_simple);

	public final Type type;
	public final int rDrawableDefaultThumbnailOne;

	ResourceType(Type type, int rDrawableDefaultThumbnailOne) {
		this.type = type;
		this.rDrawableDefaultThumbnailOne = rDrawableDefaultThumbnailOne;
	}
}
