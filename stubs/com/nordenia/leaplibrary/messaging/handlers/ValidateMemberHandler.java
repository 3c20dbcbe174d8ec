/*
 * Stand-in for the central server (not available): checks a sponsor. The member whose CorporateID
 * or UserName is the MemberId sent (members.json of the central folder) is answered with its
 * Status and UserName; an unknown one with Status "Invalid".
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;

public class ValidateMemberHandler implements MessageHandler {

	@Override
	public String reply(String content, File central) throws LeapException {
		String memberId = CentralData.text(JsonParser.parseString(content).getAsJsonObject(), "MemberId").trim();
		JsonObject answer = new JsonObject();
		answer.addProperty("Status", "Invalid");
		answer.addProperty("UserName", "");
		for (JsonElement element : CentralData.readList(central, "members.json")) {
			JsonObject member = element.getAsJsonObject();
			if (!memberId.isEmpty() && (memberId.equals(CentralData.text(member, "CorporateID"))
					|| memberId.equalsIgnoreCase(CentralData.text(member, "UserName")))) {
				answer.addProperty("Status", CentralData.text(member, "Status"));
				answer.addProperty("UserName", CentralData.text(member, "UserName"));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("Member", answer);
		return reply.toString();
	}
}
