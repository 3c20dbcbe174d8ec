/*
 * Stand-in for the central server (not available): checks addresses. An address is accepted when
 * it has a street (Address1) and a city, a ZIP of five digits (or ZIP+4), and a State that is the
 * id of one of the settings feed's States_en; the reply then gives it back as kept (spaces trimmed,
 * State in capitals). Any other address is answered "Invalid", with no address.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CCVerifyAddressHandler implements MessageHandler {

	private static final String[] FIELDS = {"Address1", "Address2", "City", "Zip"};

	@Override
	public String reply(String content, File central) throws LeapException {
		Set<String> states = states(central);
		JsonArray results = new JsonArray();
		for (JsonElement element : JsonParser.parseString(content).getAsJsonObject().getAsJsonArray("Addresses")) {
			JsonObject sent = element.getAsJsonObject();
			JsonObject address = sent.getAsJsonObject("Address");
			JsonObject kept = new JsonObject();
			for (String field : FIELDS) {
				kept.addProperty(field, CentralData.text(address, field).trim().replaceAll("\\s+", " "));
			}
			kept.addProperty("State", CentralData.text(address, "State").trim().toUpperCase(Locale.US));
			boolean valid = !kept.get("Address1").getAsString().isEmpty() && !kept.get("City").getAsString().isEmpty()
					&& kept.get("Zip").getAsString().matches("\\d{5}(-\\d{4})?") && states.contains(kept.get("State").getAsString());
			JsonObject result = new JsonObject();
			result.addProperty("Id", CentralData.text(sent, "Id"));
			result.addProperty("ValidationStatus", valid ? "Valid" : "Invalid");
			if (valid) {
				result.add("Address", kept);
			}
			results.add(result);
		}
		JsonObject reply = new JsonObject();
		reply.add("ResultAddr", results);
		return reply.toString();
	}

	private static Set<String> states(File central) throws LeapException {
		Set<String> states = new HashSet<>();
		for (JsonElement element : CentralData.readList(central, "feeds/settings/records.json")) {
			JsonObject setting = element.getAsJsonObject();
			if ("States_en".equals(CentralData.text(setting, "key"))) {
				for (JsonElement state : JsonParser.parseString(CentralData.text(setting, "value")).getAsJsonArray()) {
					states.add(CentralData.text(state.getAsJsonObject(), "id"));
				}
			}
		}
		return states;
	}
}
