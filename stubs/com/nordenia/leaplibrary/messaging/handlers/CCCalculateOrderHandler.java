/*
 * Stand-in for the central server (not available): prices an order. The subtotal is the sum of
 * the lines sent (Price x Qty); a ModifiedSubtotal (the seller's total for the cart) makes the
 * difference an adjustment. Tax, shipping and shipping tax come from the central folder's
 * rates.json; each line's available quantity is its product's inventoryLevel in the products feed,
 * and what it lacks is back-ordered. A line of a product the feed does not hold is refused.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;

public class CCCalculateOrderHandler implements MessageHandler {

	public static final String ERROR_UNKNOWN_PRODUCT = "404";

	@Override
	public String reply(String content, File central) throws LeapException {
		JsonObject order = JsonParser.parseString(content).getAsJsonObject().getAsJsonObject("Order");
		JsonElement ratesFile = CentralData.read(central, "rates.json");
		JsonObject rates = ratesFile == null ? new JsonObject() : ratesFile.getAsJsonObject();
		JsonArray products = CentralData.readList(central, "feeds/products/records.json");

		JsonObject status = CentralData.status("");
		status.addProperty("ErrorCode", "");
		JsonArray items = new JsonArray();
		double subtotal = 0;
		double pv = 0;
		for (JsonElement element : order.getAsJsonArray("OrderItems")) {
			JsonObject line = element.getAsJsonObject();
			String sku = CentralData.text(line, "Sku");
			JsonObject product = findProduct(products, sku);
			if (product == null) {
				status.addProperty("ErrorCode", ERROR_UNKNOWN_PRODUCT);
				status.addProperty("Message", "Unknown product " + sku);
				break;
			}
			int quantity = (int) CentralData.number(line, "Qty");
			int available = (int) CentralData.number(product, "inventoryLevel");
			JsonObject item = line.deepCopy();
			item.addProperty("AvailQty", available);
			item.addProperty("BkOdrQty", Math.max(0, quantity - available));
			items.add(item);
			subtotal += CentralData.number(line, "Price") * quantity;
			pv += CentralData.number(line, "PV") * quantity;
		}

		double modified = CentralData.number(order, "ModifiedSubtotal");
		double adjustment = modified > 0 ? round(modified - subtotal) : 0;
		double taxPercent = CentralData.number(rates, "TaxPercent");
		double shipping = CentralData.number(rates, "ShippingCost");
		double shipTaxPercent = CentralData.number(rates, "ShipTaxPercent");
		double tax = round((subtotal + adjustment) * taxPercent / 100);
		double shippingTax = round(shipping * shipTaxPercent / 100);

		JsonObject total = new JsonObject();
		total.addProperty("SubtotalAmount", round(subtotal));
		total.addProperty("Adjustment", adjustment);
		total.addProperty("TaxPercent", taxPercent);
		total.addProperty("TaxAmount", tax);
		total.addProperty("ShippingCost", shipping);
		total.addProperty("ShipTaxPercent", shipTaxPercent);
		total.addProperty("ShippingTax", shippingTax);
		total.addProperty("TotalPV", pv);
		total.addProperty("TotalAmount", round(subtotal + adjustment + tax + shipping + shippingTax));

		JsonObject priced = new JsonObject();
		priced.add("OrderTotal", total);
		priced.add("OrderItems", items);
		JsonObject reply = new JsonObject();
		reply.add("ResponseStatus", status);
		reply.add("Order", priced);
		return reply.toString();
	}

	private static JsonObject findProduct(JsonArray products, String sku) {
		for (JsonElement element : products) {
			if (sku.equals(CentralData.text(element.getAsJsonObject(), "sku"))) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	private static double round(double amount) {
		return Math.round(amount * 100) / 100d;
	}
}
