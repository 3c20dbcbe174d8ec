/*
 * Robolectric tests that write feed files into a temporary central folder, start the app on it
 * through TestApp, and then read what the content provider stored, either through the URIs from
 * StencilContentUri or through services built on them. Feed delivery finishes after start returns,
 * so each feed-driven test polls with awaitRows before it asserts. The payments test inserts
 * through the content resolver directly and never starts the app. The poison-pill test restarts on
 * the same folder to show that only a pill carrying this app's account code clears stored
 * settings. The usage-report test reads the JSON file the tracking helper writes into the app's
 * files directory.
 */
package com.nordenia.stencil.lib.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * The local data as the app fills it: the director starts the Mobile Library stand-in on a central
 * folder made here, the modules store the feeds through StencilProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class StencilProviderTest {

	/**
	 * Each test gets its own temporary root, which is why every test can create a folder named
	 * central.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Builds the provider URIs for this application; every query and insert below goes through
	 * them.
	 */
	private final StencilContentUri content = new StencilContentUri(app);

	@Test
	public void feedsArriveAsQueryableAssetsAndSettings() throws Exception {
		File central = temp.newFolder("central");
		// Two commons records tell the icon and the background apart by custom4, and each assetid
		// names a file written next to records.json.
		TestApp.write(central, "feeds/commons/records.json", "[{\"assetid\": \"icon.png\", \"assetname\": \"icon.png\", \"custom4\": \"LoginIcon\"},"
				+ " {\"assetid\": \"back.png\", \"assetname\": \"back.png\", \"custom4\": \"LoginBackground\"}]");
		TestApp.write(central, "feeds/commons/icon.png", "icon");
		TestApp.write(central, "feeds/commons/back.png", "background");
		TestApp.write(central, "feeds/settings/records.json", "[{\"key\": \"HelpDeskUrl\", \"value\": \"Call us\"}]");
		TestApp.start(central);
		// One asset row is expected per commons record, so the wait is for exactly 2.
		awaitRows(content.getAssetUri(), 2);

		CommonsService commons = TestApp.get(CommonsService.class);
		File icon = new File(commons.getLoginIcon("commons"));
		assertTrue(icon.isFile());
		// The returned icon path must not point into the central folder, so the service has to
		// hand out its own stored copy rather than the feed's file.
		assertFalse(icon.getPath().startsWith(central.getPath()));
		assertTrue(commons.getLoginBackground("commons").endsWith("back.png"));
		// The settings feed can land after the assets, so it gets a separate wait.
		awaitRows(content.getSettingUri(), 1);
		List<Setting> settings = commons.getSettings();
		assertEquals("HelpDeskUrl", settings.get(0).key);
		assertEquals("Call us", settings.get(0).value);
	}

	@Test
	public void productPriceQueryJoinsPriceAndImage() throws Exception {
		File central = temp.newFolder("central");
		// P2 belongs to catalog autumn, so the catalogId selection below must drop it.
		TestApp.write(central, "feeds/products/records.json", "[{\"_id\": \"P1\", \"catalogId\": \"spring\", \"catalogPage\": \"2\", \"name\": \"Lamp\","
				+ " \"sku\": \"SKU1\", \"discriminator\": \"A|B\"}, {\"_id\": \"P2\", \"catalogId\": \"autumn\", \"name\": \"Chair\", \"sku\": \"SKU2\"}]");
		// Both price rows are for P1 and differ only in priceList, so choosing BASE must yield
		// 12.5 and not 9.9.
		TestApp.write(central, "feeds/prices_lists/records.json", "[{\"_id\": \"P1\", \"catalogId\": \"spring\", \"ammount\": 12.5, \"sku\": \"SKU1\","
				+ " \"priceList\": \"BASE\"}, {\"_id\": \"P1\", \"catalogId\": \"spring\", \"ammount\": 9.9, \"sku\": \"SKU1\", \"priceList\": \"MEMBER\"}]");
		// The CONTENTPATH assertion below expects this image to be joined to the product whose sku
		// is SKU1.
		TestApp.write(central, "feeds/product_images/records.json", "[{\"assetid\": \"SKU1-01\", \"assetname\": \"SKU1-01\"}]");
		TestApp.write(central, "feeds/product_images/SKU1-01", "image");
		TestApp.start(central);
		// Only the product image is an asset in this test, so one row is awaited.
		awaitRows(content.getAssetUri(), 1);

		// The case expression turns a missing price list into '' so rows without a price still
		// compare as strings; with spring and BASE, only P1's BASE row is left, which gives a
		// count of 1.
		Cursor cursor = app.getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION,
				"products.catalogId=? AND (case when prices_lists.priceList is null then '' else prices_lists.priceList end) = ?",
				new String[] { "spring", "BASE" }, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToNext();
		assertEquals("Lamp", cursor.getString(ProductsQuery.NAME));
		assertEquals(12.5, cursor.getDouble(ProductsQuery.PRICE), 0.001);
		assertTrue(cursor.getString(ProductsQuery.CONTENTPATH).endsWith("SKU1-01"));
		assertEquals("A|B", cursor.getString(ProductsQuery.DESCRIMINATOR));
		cursor.close();
	}

	@Test
	public void rawQuerySumsPaymentsAndIdPathsSelectOneCart() {
		// Cart 7 gets 10.5 + 4.5 = 15.0 and cart 8 gets 100, so the sum below shows whether the
		// cart filter is applied.
		for (String[] payment : new String[][] { { "7", "p1", "10.5" }, { "7", "p2", "4.5" }, { "8", "p3", "100" } }) {
			ContentValues values = new ContentValues();
			values.put("cart_id", payment[0]);
			values.put("payment_id", payment[1]);
			values.put("type", "cash");
			values.put("date", "2026-12-17");
			values.put("amount", payment[2]);
			app.getContentResolver().insert(content.getPaymentsUri(), values);
		}
		// On the raw query URI the selection argument is a complete SQL statement whose ? is bound
		// from the selection args.
		Cursor sum = app.getContentResolver().query(content.getRawQueryUri(), null,
				"SELECT SUM(payments.amount) FROM payments WHERE payments.cart_id=?", new String[] { "7" }, null);
		sum.moveToNext();
		assertEquals(15.0, sum.getDouble(0), 0.001);
		sum.close();

		// The test expects the appended "8" to select cart 8's payments, and cart 8 has exactly
		// one.
		Cursor ofCart = app.getContentResolver().query(Uri.withAppendedPath(content.getPaymentsUri(), "8"), new String[] { "amount" },
				null, null, null);
		assertEquals(1, ofCart.getCount());
		ofCart.close();
	}

	@Test
	public void poisonPillWipesOnlyForThisAccount() throws Exception {
		File central = temp.newFolder("central");
		TestApp.write(central, "feeds/settings/records.json", "[{\"key\": \"k\", \"value\": \"v\"}]");
		TestApp.start(central);
		awaitRows(content.getSettingUri(), 1);

		// With the settings records gone, later restarts can change settings only through the
		// pill.
		new File(central, "feeds/settings/records.json").delete();
		// This pill names another account, so the one stored setting must survive the restart.
		TestApp.write(central, "poisonpill.json", "[{\"id\": \"1\", \"accountCode\": \"OTHER\", \"subscriberId\": \"S-1\"}]");
		TestApp.start(central);
		assertEquals(1, count(content.getSettingUri()));

		// Same subscriber, but a new id and this app's own ACCOUNT_CODE; this pill must clear
		// settings down to 0 rows.
		TestApp.write(central, "poisonpill.json", "[{\"id\": \"2\", \"accountCode\": \"" + app.getString(R.string.ACCOUNT_CODE)
				+ "\", \"subscriberId\": \"S-1\"}]");
		TestApp.start(central);
		assertEquals(0, count(content.getSettingUri()));
	}

	@Test
	public void usageReportsKeepEachLog() throws Exception {
		TestApp.start(temp.newFolder("central"));
		// The file is read right after the call, so the report has to be in usage_reports.json by
		// the time sendLog returns.
		TestApp.get(TTAHelper.class).sendLog(TTAHelper.ACTION_VIEWCONTENT, "Catalogs", "spring", "", "", "");
		String reports = new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "usage_reports.json").toPath()));
		assertTrue(reports.contains("\"action\":\"ViewContent\""));
		assertTrue(reports.contains("\"description\":\"spring\""));
	}

	private void awaitRows(Uri uri, int rows) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, and stops once the count reaches rows; the
		// final assertEquals also fails when there are more rows than expected.
		for (int i = 0; i < 100 && count(uri) < rows; i++) {
			Thread.sleep(50);
		}
		assertEquals(rows, count(uri));
	}

	private int count(Uri uri) {
		// With no projection or selection, the query returns every row behind the URI, and the
		// cursor is closed before returning.
		Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
