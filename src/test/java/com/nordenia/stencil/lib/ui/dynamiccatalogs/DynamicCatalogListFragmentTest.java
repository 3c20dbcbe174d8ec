/*
 * Adds a DynamicCatalogListFragment for catalog "spring", page 2, to a plain RoboFragmentActivity,
 * with products seeded on pages 2, 3 and 4. Only pages 2 and 3 are expected, so the fragment lists
 * the page it is given and the one after. P1 also has a MEMBER price of 36, but both the shown
 * price and the price passed to ProductDetailActivity are the BASE 45. The grid fills
 * asynchronously, so the test polls before asserting.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.activity.RoboFragmentActivity;

/**
 * Double tap on a catalog image: the products of its two pages with their base price.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicCatalogListFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final StencilContentUri content = new StencilContentUri(app);

	@Test
	public void listsTheProductsOfThePagePairAndOpensTheDetail() throws Exception {
		product("P1", "2", "Lamp", 45.0);
		product("P2", "3", "Chair", 180.0);
		product("P3", "4", "Rug", 99.0);
		// Reuses the BASE helper and switches only priceList, so P1 ends up with a second, lower
		// price on the MEMBER list.
		ContentValues member = price("P1", 36.0);
		member.put("priceList", "MEMBER");
		app.getContentResolver().insert(content.getPriceUri(), member);

		RoboFragmentActivity activity = Robolectric.setupActivity(RoboFragmentActivity.class);
		DynamicCatalogListFragment fragment = new DynamicCatalogListFragment();
		Bundle args = new Bundle();
		args.putString("catalogId", "spring");
		args.putInt("catalogPage", 2);
		fragment.setArguments(args);
		// commitNow runs the transaction at once, so fragment.getView() is ready on the next line.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		GridView grid = (GridView) fragment.getView().findViewById(R.id.stencil__dynamic_catalog_grid);
		// Polls up to 100 times: each sleep lets background loading finish, and each idle delivers
		// results posted to the main thread, giving up after about two seconds.
		for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Two cells: Lamp (page 2) and Chair (page 3). Rug on page 4 is outside the page pair.
		assertEquals(2, grid.getAdapter().getCount());
		View lamp = grid.getAdapter().getView(0, null, grid);
		assertEquals("Lamp", ((TextView) lamp.findViewById(R.id.stencil__product_item_name)).getText().toString());
		// Shows the BASE 45 with a "$ " prefix and two decimals, not the MEMBER 36.
		assertEquals("$ 45.00", ((TextView) lamp.findViewById(R.id.stencil__product_item_price)).getText().toString());

		lamp.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail receives the price as the text "45.0", without the display formatting.
		assertEquals("45.0", detail.getStringExtra(ProductDetailActivity.PRICE));
	}

	/**
	 * Writes the product with its page, then its BASE price under the same id and sku.
	 */
	private void product(String id, String page, String name, double base) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("catalogId", "spring");
		values.put("catalogPage", page);
		values.put("name", name);
		values.put("sku", "SKU-" + id);
		app.getContentResolver().insert(content.getProductUri(), values);
		app.getContentResolver().insert(content.getPriceUri(), price(id, base));
	}

	/**
	 * Returns the values without inserting them, so a caller can change priceList first, as the
	 * test does for the MEMBER row.
	 */
	private ContentValues price(String id, double amount) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("catalogId", "spring");
		values.put("ammount", amount);
		values.put("sku", "SKU-" + id);
		values.put("priceList", "BASE");
		return values;
	}
}
