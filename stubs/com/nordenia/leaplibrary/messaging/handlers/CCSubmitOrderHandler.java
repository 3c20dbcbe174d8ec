/*
 * Stand-in for the central server (not available): takes an order. It is kept in the central
 * folder as orders/<OrderID>.json; the reply is the order with its new OrderID and the payment's
 * status.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;

public class CCSubmitOrderHandler implements MessageHandler {

	@Override
	public String reply(String content, File central) throws LeapException {
		JsonObject request = JsonParser.parseString(content).getAsJsonObject();
		String id = CentralData.nextId(central, "orders", "ORD-");
		request.getAsJsonObject("Order").addProperty("OrderID", id);
		CentralData.keep(central, "orders", id, request);
		JsonObject payment = request.has("Payment") && request.get("Payment").isJsonObject() ? request.getAsJsonObject("Payment") : new JsonObject();
		payment.add("ResponseStatus", CentralData.status(""));
		request.add("Payment", payment);
		return request.toString();
	}
}
