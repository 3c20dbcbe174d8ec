package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The dynamic catalog: the shown/total count while searching, and a cart's checkout behind the
 * purchase check.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicCatalogFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final StencilContentUri content = new StencilContentUri(app);

	@Test
	public void countsTheShownOfTheCatalogsProducts() throws Exception {
		TestApp.signIn(folder.getRoot());
		product("P1", "Table lamp", 45.0);
		product("P2", "Reading chair", 180.0);
		final DynamicCatalogActivity activity = open();
		final TextView count = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_items_count);
		assertTrue(TestApp.idleUntil(() -> "2/2".equals(count.getText().toString())));

		((SearchView) activity.getActionBar().getCustomView().findViewById(R.id.stencil__dynamic_catalog_search)).setQuery("lamp", false);
		assertTrue(TestApp.idleUntil(() -> "1/2".equals(count.getText().toString())));
	}

	@Test
	public void anUnpaidCheckoutShowsThePurchaseNotice() throws Exception {
		TestApp.signIn(folder.getRoot());
		product("P1", "Table lamp", 45.0);
		ContentValues cart = new ContentValues();
		cart.put("cart_id", "1001");
		cart.put("cart_type", "0");
		cart.put("creation_date", "1797530891529");
		cart.put("name", "Smith home - 261217");
		cart.put("total", "45.0");
		cart.put("buyerType", "Member");
		cart.put("buyer", "S-1");
		cart.put("sincronized", 0);
		cart.put("extra_data", "{}");
		app.getContentResolver().insert(content.getCartsUri(), cart);
		ContentValues item = new ContentValues();
		item.put("cart_id", "1001");
		item.put("product_name", "Table lamp");
		item.put("sku", "SKU-P1");
		item.put("quantity", "1");
		item.put("origin_price", "45.0");
		item.put("unit_price", "45.0");
		app.getContentResolver().insert(content.getCartItemsUri(), item);

		final DynamicCatalogActivity activity = open();
		final LinearLayout carts = (LinearLayout) activity.findViewById(R.id.stencil__dynamic_catalog_carts_layout);
		assertTrue(TestApp.idleUntil(() -> carts.getChildCount() == 1));
		carts.getChildAt(0).performClick();
		assertTrue(TestApp.idleUntil(() -> activity.findViewById(R.id.stencil__checkout_background) != null));

		activity.findViewById(R.id.stencil__checkout_background).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.stencil__purchase_expired), shadowOf(notice).getMessage().toString());
	}

	private DynamicCatalogActivity open() {
		Intent intent = new Intent(app, DynamicCatalogActivity.class);
		intent.putExtra("catalogId", "spring");
		intent.putExtra("name", "spring");
		intent.putExtra("title", "Spring collection");
		intent.putExtra("bookdynamic", true);
		return Robolectric.buildActivity(DynamicCatalogActivity.class, intent).setup().get();
	}

	private void product(String id, String name, double base) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("catalogId", "spring");
		values.put("catalogPage", "2");
		values.put("name", name);
		values.put("sku", "SKU-" + id);
		values.put("discriminator", "Member");
		app.getContentResolver().insert(content.getProductUri(), values);
		ContentValues price = new ContentValues();
		price.put("_id", id);
		price.put("catalogId", "spring");
		price.put("ammount", base);
		price.put("sku", "SKU-" + id);
		price.put("priceList", "BASE");
		app.getContentResolver().insert(content.getPriceUri(), price);
	}
}
