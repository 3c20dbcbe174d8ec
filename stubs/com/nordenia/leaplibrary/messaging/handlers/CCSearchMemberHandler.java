/*
 * Stand-in for the central server (not available): finds members. The reply lists the central
 * folder's members (members.json) of the MemberType asked whose FirstName, LastName, Email and
 * Phone begin with those given (ignoring case); a criterion left empty matches every member.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;
import java.util.Locale;

public class CCSearchMemberHandler implements MessageHandler {

	private static final String[] CRITERIA = {"FirstName", "LastName", "Email", "Phone"};

	@Override
	public String reply(String content, File central) throws LeapException {
		JsonObject request = JsonParser.parseString(content).getAsJsonObject();
		JsonArray found = new JsonArray();
		for (JsonElement element : CentralData.readList(central, "members.json")) {
			JsonObject member = element.getAsJsonObject();
			boolean matches = CentralData.text(member, "MemberType").equalsIgnoreCase(CentralData.text(request, "MemberType"));
			for (String criterion : CRITERIA) {
				matches &= lower(CentralData.text(member, criterion)).startsWith(lower(CentralData.text(request, criterion)));
			}
			if (matches) {
				found.add(member);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("Consumers", found);
		return reply.toString();
	}

	private static String lower(String text) {
		return text.trim().toLowerCase(Locale.US);
	}
}
