package com.nordenia.stencil.lib.ui.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types by file name extension.
 */
public class MimeUtils {

	private static final String DEFAULT_TYPE = "application/octet-stream";

	/**
	 * The type of the file at path, from its extension; application/octet-stream when the
	 * extension is missing or unknown.
	 */
	public static String getType(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String type = null;
		if (dot >= 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		}
		return type == null ? DEFAULT_TYPE : type;
	}
}
