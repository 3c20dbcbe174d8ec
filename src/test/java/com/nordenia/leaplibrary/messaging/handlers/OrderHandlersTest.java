package com.nordenia.leaplibrary.messaging.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Replies of the central-server stand-in, computed from the request and the folder's data. */
public class OrderHandlersTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File central;

	@Before
	public void setUp() throws IOException {
		central = temp.newFolder("central");
		write("rates.json", "{\"TaxPercent\": 8, \"ShippingCost\": 6.5, \"ShipTaxPercent\": 10}");
		write("feeds/products/records.json", "[{\"sku\": \"A\", \"inventoryLevel\": 5}, {\"sku\": \"B\", \"inventoryLevel\": 1}]");
		write("feeds/settings/records.json", "[{\"key\": \"States_en\", \"value\": \"[{\\\"id\\\": \\\"FL\\\", \\\"description\\\": \\\"Florida\\\"}]\"}]");
		write("members.json", "[{\"CorporateID\": \"S-1\", \"UserName\": \"ana\", \"Status\": \"Active\", \"MemberType\": \"Promoter\", \"FirstName\": \"Ana\"},"
				+ " {\"CorporateID\": \"C-1\", \"MemberType\": \"Customer\", \"FirstName\": \"Carla\", \"LastName\": \"Diaz\"},"
				+ " {\"CorporateID\": \"C-2\", \"MemberType\": \"Customer\", \"FirstName\": \"Carlos\", \"LastName\": \"Mendez\"}]");
	}

	@Test
	public void anOrderIsPricedFromItsLinesAndTheRatesAndWhatTheStockLacksIsBackOrdered() throws Exception {
		String lines = "[{\"Sku\": \"A\", \"Qty\": 2, \"Price\": 10}, {\"Sku\": \"B\", \"Qty\": 3, \"Price\": 1.5}]";
		JsonObject order = calculate("{\"Order\": {\"OrderItems\": " + lines + "}}").getAsJsonObject("Order");
		JsonObject total = order.getAsJsonObject("OrderTotal");
		assertEquals(24.5, total.get("SubtotalAmount").getAsDouble(), 1e-9);
		assertEquals(1.96, total.get("TaxAmount").getAsDouble(), 1e-9);
		assertEquals(0.65, total.get("ShippingTax").getAsDouble(), 1e-9);
		assertEquals(33.61, total.get("TotalAmount").getAsDouble(), 1e-9);
		JsonObject lineB = order.getAsJsonArray("OrderItems").get(1).getAsJsonObject();
		assertEquals(1, lineB.get("AvailQty").getAsInt());
		assertEquals(2, lineB.get("BkOdrQty").getAsInt());

		JsonObject discounted = calculate("{\"Order\": {\"ModifiedSubtotal\": 20.5, \"OrderItems\": " + lines + "}}")
				.getAsJsonObject("Order").getAsJsonObject("OrderTotal");
		assertEquals(-4, discounted.get("Adjustment").getAsDouble(), 1e-9);
		assertEquals(29.29, discounted.get("TotalAmount").getAsDouble(), 1e-9);

		JsonObject unknown = calculate("{\"Order\": {\"OrderItems\": [{\"Sku\": \"Z\", \"Qty\": 1, \"Price\": 1}]}}");
		assertFalse(unknown.getAsJsonObject("ResponseStatus").get("ErrorCode").getAsString().isEmpty());
	}

	@Test
	public void submittedOrdersAreKeptUnderNewIds() throws Exception {
		String first = new CCSubmitOrderHandler().reply("{\"Order\": {\"OrderItems\": []}, \"Payment\": {\"Cash\": {\"Amount\": 5}}}", central);
		String second = new CCSubmitOrderHandler().reply("{\"Order\": {\"OrderItems\": []}}", central);
		String firstId = JsonParser.parseString(first).getAsJsonObject().getAsJsonObject("Order").get("OrderID").getAsString();
		String secondId = JsonParser.parseString(second).getAsJsonObject().getAsJsonObject("Order").get("OrderID").getAsString();
		assertFalse(firstId.equals(secondId));
		assertTrue(new File(central, "orders/" + firstId + ".json").isFile());
		assertEquals("", JsonParser.parseString(second).getAsJsonObject().getAsJsonObject("Payment").getAsJsonObject("ResponseStatus")
				.get("Message").getAsString());
	}

	@Test
	public void membersAreSearchedSponsorsCheckedAndAddressesVerified() throws Exception {
		JsonArray found = JsonParser.parseString(new CCSearchMemberHandler().reply("{\"MemberType\": \"Customer\", \"FirstName\": \"car\"}", central))
				.getAsJsonObject().getAsJsonArray("Consumers");
		assertEquals(2, found.size());
		found = JsonParser.parseString(new CCSearchMemberHandler().reply("{\"MemberType\": \"Customer\", \"LastName\": \"diaz\"}", central))
				.getAsJsonObject().getAsJsonArray("Consumers");
		assertEquals("C-1", found.get(0).getAsJsonObject().get("CorporateID").getAsString());

		assertEquals("ana", member("ana").get("UserName").getAsString());
		assertEquals("Active", member("S-1").get("Status").getAsString());
		assertEquals("Invalid", member("S-9").get("Status").getAsString());

		JsonObject valid = verify("{\"Address1\": \" 3  Ocean Drive \", \"City\": \"Miami\", \"State\": \"fl\", \"Zip\": \"33139\"}");
		assertEquals("Valid", valid.get("ValidationStatus").getAsString());
		assertEquals("3 Ocean Drive", valid.getAsJsonObject("Address").get("Address1").getAsString());
		assertEquals("FL", valid.getAsJsonObject("Address").get("State").getAsString());
		JsonObject invalid = verify("{\"Address1\": \"3 Ocean Drive\", \"City\": \"Miami\", \"State\": \"ZZ\", \"Zip\": \"33139\"}");
		assertEquals("Invalid", invalid.get("ValidationStatus").getAsString());
		assertFalse(invalid.has("Address"));
	}

	@Test
	public void aLeadNeedsItsRequiredFieldsAndAnEnrolleeGetsAnId() throws Exception {
		JsonObject refused = JsonParser.parseString(new RegisterLeadHandler().reply("{\"SponsorId\": \"S-1\", \"FirstName\": \"Eva\", \"LastName\": \"Ruiz\"}", central))
				.getAsJsonObject();
		assertEquals("Email is required", refused.getAsJsonObject("ResponseStatus").get("Message").getAsString());
		JsonObject kept = JsonParser.parseString(new RegisterLeadHandler()
				.reply("{\"SponsorId\": \"S-1\", \"FirstName\": \"Eva\", \"LastName\": \"Ruiz\", \"Email\": \"eva@example.com\"}", central)).getAsJsonObject();
		assertEquals("", kept.getAsJsonObject("ResponseStatus").get("Message").getAsString());
		assertTrue(new File(central, "leads/" + kept.get("LeadId").getAsString() + ".json").isFile());

		JsonObject enrolled = JsonParser.parseString(new CCSubmitEnrollHandler().reply("{\"Consultant\": {\"Email\": \"eva@example.com\"}}", central))
				.getAsJsonObject();
		String id = enrolled.getAsJsonObject("Consultant").get("EnrolleeID").getAsString();
		assertTrue(new File(central, "enrollees/" + id + ".json").isFile());
	}

	private JsonObject calculate(String request) throws Exception {
		return JsonParser.parseString(new CCCalculateOrderHandler().reply(request, central)).getAsJsonObject();
	}

	private JsonObject member(String id) throws Exception {
		return JsonParser.parseString(new ValidateMemberHandler().reply("{\"MemberId\": \"" + id + "\"}", central)).getAsJsonObject().getAsJsonObject("Member");
	}

	private JsonObject verify(String address) throws Exception {
		String reply = new CCVerifyAddressHandler().reply("{\"Addresses\": [{\"Id\": \"BillingAddress\", \"Address\": " + address + "}]}", central);
		return JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("ResultAddr").get(0).getAsJsonObject();
	}

	private void write(String path, String text) throws IOException {
		File file = new File(central, path);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			out.write(text);
		}
	}
}
