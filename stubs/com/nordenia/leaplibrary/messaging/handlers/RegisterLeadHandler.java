/*
 * Stand-in for the central server (not available): takes a lead of the pre-enrollment. A lead
 * needs SponsorId, FirstName, LastName and Email; one that lacks any is refused with a message
 * naming the first missing field. A complete lead is kept in the central folder as
 * leads/<LeadId>.json and answered with an empty message and its LeadId.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;

public class RegisterLeadHandler implements MessageHandler {

	private static final String[] REQUIRED = {"SponsorId", "FirstName", "LastName", "Email"};

	@Override
	public String reply(String content, File central) throws LeapException {
		JsonObject lead = JsonParser.parseString(content).getAsJsonObject();
		JsonObject reply = new JsonObject();
		for (String field : REQUIRED) {
			if (CentralData.text(lead, field).trim().isEmpty()) {
				reply.add("ResponseStatus", CentralData.status(field + " is required"));
				return reply.toString();
			}
		}
		String id = CentralData.nextId(central, "leads", "LEAD-");
		lead.addProperty("LeadId", id);
		CentralData.keep(central, "leads", id, lead);
		reply.add("ResponseStatus", CentralData.status(""));
		reply.addProperty("LeadId", id);
		return reply.toString();
	}
}
