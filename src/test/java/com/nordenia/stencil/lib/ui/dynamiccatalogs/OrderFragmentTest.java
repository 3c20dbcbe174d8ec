/*
 * Hosts OrderFragment in a small Host activity and tests the member's cart list against a seeded
 * cart 1001 with two 28.5 items. A long press that opens a dialog which is then cancelled must
 * leave the list usable, and a normal click then puts OrderItemFragment in the same frame. The
 * test checks that row recycling resets a missing picture. It then checks that a confirmed delete
 * calls the RefreshCartContentListener. The static item helper is shared with
 * DynamicCatalogFragmentTest to add items to cart 1001.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * My carts: the signed-in member's carts and the items of one.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final StencilContentUri content = new StencilContentUri(app);

	/**
	 * Adds OrderFragment with commitNow inside onCreate, so its list view exists as soon as setup
	 * returns.
	 */
	public static class Host extends BaseFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.stencil__activity_fragment_container);
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new OrderFragment()).commitNow();
		}
	}

	@Test
	public void aCancelledDeleteLeavesTheCartsOpenAndADeletedCartIsReported() throws Exception {
		TestApp.signIn(folder.getRoot());
		ContentValues cart = new ContentValues();
		cart.put("cart_id", "1001");
		cart.put("cart_type", "0");
		cart.put("creation_date", "1797530891529");
		cart.put("buyerType", "Member");
		cart.put("name", "Smith home - 261217");
		cart.put("total", "57.0");
		cart.put("buyer", "S-1");
		cart.put("sincronized", 0);
		app.getContentResolver().insert(content.getCartsUri(), cart);
		item("SKU-P1", "Table lamp", new File(folder.getRoot(), "lamp.png").getPath());
		item("SKU-P2", "Wool rug", null);
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ListView carts = (ListView) host.findViewById(R.id.stencil_cart_view_listorder);

		// The long-press listener is called directly with a null view for the first cart; the
		// dialog it raises is cancelled rather than confirmed.
		carts.getOnItemLongClickListener().onItemLongClick(carts, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// After the cancel, a click on the same cart must still open its items; the main looper is
		// idled so the fragment change takes effect.
		carts.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The items screen is expected in content_frame, where OrderFragment was.
		OrderItemFragment items = (OrderItemFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_frame);

		// A recycled row of an item without a picture shows the placeholder, not the last picture.
		ListView rows = (ListView) items.getView().findViewById(R.id.stencil__view_listorder_item_list);
		// The lamp row (with a picture path) is built first and reused as convertView for the rug,
		// whose picture is null.
		ImageView picture = (ImageView) rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows)
				.findViewById(R.id.stencil__view_listorder_item_listitem_image);
		assertEquals(R.drawable.stencil__product_placeholder, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// A one-element array so the anonymous listener can record that it was called.
		final boolean[] refreshed = { false };
		items.setRefreshCartContentListener(new DynamicCatalogFragment.RefreshCartContentListener() {
			@Override
			public void refreshCartList() {
				refreshed[0] = true;
			}
		});
		host.getActionBar().getCustomView().findViewById(R.id.actionbar__delete).performClick();
		// Confirms the delete with the positive button; idling then lets the deletion finish
		// before the listener flag is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refreshed[0]);
	}

	/** An item at 28.5 of cart 1001, with the picture's path or none. */
	static void item(String sku, String name, String picture) {
		Application app = RuntimeEnvironment.getApplication();
		StencilContentUri content = new StencilContentUri(app);
		ContentValues item = new ContentValues();
		item.put("cart_id", "1001");
		item.put("product_name", name);
		item.put("sku", sku);
		item.put("quantity", "1");
		item.put("origin_price", "28.5");
		item.put("unit_price", "28.5");
		item.put("drawable_path", picture);
		app.getContentResolver().insert(content.getCartItemsUri(), item);
	}
}
