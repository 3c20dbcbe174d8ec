/*
 * Stand-in for the central server (not available): mails carts. The mail it would send is kept
 * in the central folder's messages/mails/<n>.txt; the reply names the addressee and the total.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

public class SendCartInfoHandler implements MessageHandler {

	@Override
	public String reply(String content, File central) throws LeapException {
		JsonObject request = JsonParser.parseString(content).getAsJsonObject();
		JsonObject email = request.getAsJsonObject("Email");
		StringBuilder mail = new StringBuilder();
		mail.append("To: ").append(text(email, "name")).append(" <").append(text(email, "destination")).append(">\n");
		mail.append("From: ").append(text(email, "profFirstName")).append(' ').append(text(email, "profLastName")).append(" <")
				.append(text(email, "profEmail")).append(">\n\n").append(text(email, "notes")).append("\n");
		double total = 0;
		for (JsonElement element : request.getAsJsonArray("Carts")) {
			JsonObject cart = element.getAsJsonObject();
			mail.append("\n").append(text(cart, "name")).append("\n");
			if (cart.has("items")) {
				for (JsonElement itemElement : cart.getAsJsonArray("items")) {
					JsonObject item = itemElement.getAsJsonObject();
					double line = item.get("quantity").getAsInt() * Double.parseDouble(text(item, "price"));
					total += line;
					mail.append(String.format(Locale.US, "  %s %s x %d = %.2f%n", text(item, "sku"), text(item, "description"),
							item.get("quantity").getAsInt(), line));
				}
			}
		}
		mail.append(String.format(Locale.US, "\nTotal: %.2f%n", total));
		File folder = new File(central, "messages" + File.separator + "mails");
		folder.mkdirs();
		File file = new File(folder, (folder.list().length + 1) + ".txt");
		try (Writer out = new FileWriter(file)) {
			out.write(mail.toString());
		} catch (IOException e) {
			throw new LeapException(500, MobileLibraryManager.DOMAIN, e.getMessage());
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("Status", "Sent");
		reply.addProperty("To", text(email, "destination"));
		reply.addProperty("Total", total);
		return reply.toString();
	}

	private static String text(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
	}
}
