/*
 * Stand-in for the central server (not available): enrolls a new consultant. The enrollment is
 * kept in the central folder as enrollees/<EnrolleeID>.json; the reply is the enrollment with the
 * new EnrolleeID and empty statuses.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;

public class CCSubmitEnrollHandler implements MessageHandler {

	@Override
	public String reply(String content, File central) throws LeapException {
		JsonObject request = JsonParser.parseString(content).getAsJsonObject();
		String id = CentralData.nextId(central, "enrollees", "ENR-");
		JsonObject consultant = request.getAsJsonObject("Consultant");
		consultant.addProperty("EnrolleeID", id);
		CentralData.keep(central, "enrollees", id, request);
		consultant.add("ResponseStatus", CentralData.status(""));
		JsonObject payment = request.has("Payment") && request.get("Payment").isJsonObject() ? request.getAsJsonObject("Payment") : new JsonObject();
		payment.add("ResponseStatus", CentralData.status(""));
		request.add("Payment", payment);
		return request.toString();
	}
}
