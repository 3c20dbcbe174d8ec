package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.Type;

/**
 * A document or a video: its asset, whether the subscriber has read it, its file and the image its
 * thumbnail is made from.
 */
public class Resource {
	private Type type;
	private Asset content;
	private boolean readed;
	private String filePath;
	private String previewImagePath;

	public static Resource create(Type type, Asset content, boolean readed, String filePath, String previewPath) {
		Resource result = new Resource();
		result.type = type;
		result.content = content;
		result.readed = readed;
		result.filePath = filePath;
		result.previewImagePath = previewPath;
		return result;
	}

	public Type getType() {
		return type;
	}

	public Asset getContent() {
		return content;
	}

	public boolean isReaded() {
		return readed;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getPreviewImagePath() {
		return previewImagePath;
	}
}
