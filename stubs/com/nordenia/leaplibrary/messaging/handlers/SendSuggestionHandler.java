/*
 * Stand-in for the central server (not available): takes a suggestion and answers with its number
 * among the suggestions received so far.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SendSuggestionHandler implements MessageHandler {

	@Override
	public String reply(String content, File central) throws LeapException {
		int received = 0;
		try {
			for (String line : Files.readAllLines(new File(central, "messages" + File.separator + "received.json").toPath())) {
				if (line.contains("\"messageType\":\"SendSuggestion\"")) {
					received++;
				}
			}
		} catch (IOException e) {
			throw new LeapException(CentralData.ERROR_NOT_READ, MobileLibraryManager.DOMAIN, e.getMessage());
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("Status", "Received");
		reply.addProperty("SuggestionNumber", received);
		reply.addProperty("Text", JsonParser.parseString(content).getAsJsonObject().get("Text").getAsString());
		return reply.toString();
	}
}
