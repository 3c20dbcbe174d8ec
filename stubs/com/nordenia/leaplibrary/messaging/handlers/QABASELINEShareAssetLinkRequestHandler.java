/*
 * Stand-in for the central server (not available): gives the links of files a member shares. The
 * reply is the text to share: who shares, then each file's name and link, the file in the central
 * folder's feeds. A file that no feed holds is refused.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;

public class QABASELINEShareAssetLinkRequestHandler implements MessageHandler {

	public static final int ERROR_FILE_NOT_FOUND = 404;

	@Override
	public String reply(String content, File central) throws LeapException {
		JsonObject request = JsonParser.parseString(content).getAsJsonObject();
		StringBuilder text = new StringBuilder(request.get("from").getAsString()).append(" shares with you:");
		File[] feeds = new File(central, "feeds").listFiles();
		for (JsonElement element : request.getAsJsonArray("files")) {
			JsonObject file = element.getAsJsonObject();
			String assetId = file.get("assetId").getAsString();
			File shared = null;
			for (int i = 0; feeds != null && i < feeds.length && shared == null; i++) {
				File candidate = new File(feeds[i], assetId);
				shared = candidate.isFile() ? candidate : null;
			}
			if (shared == null) {
				throw new LeapException(ERROR_FILE_NOT_FOUND, MobileLibraryManager.DOMAIN, "File not found: " + assetId);
			}
			text.append("\n").append(file.get("name").getAsString()).append(": ").append(shared.toURI());
		}
		return text.toString();
	}
}
