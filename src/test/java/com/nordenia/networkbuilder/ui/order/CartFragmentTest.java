/*
 * Checks the cart screen's row actions and the cart total they store, on a cart of 2 × 10 and 1 ×
 * 5 worth 25 opened through MainActivity. open() builds the cart data, opens the screen and waits
 * until CartFragment fills the content frame. Each row view is built fresh from the list's
 * adapter, and total() reads the stored total back through ContentUriCarts.
 */
package com.nordenia.networkbuilder.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cart screen of the order code: a row's price can be edited or reset, a tap adds one unit and
 * the delete icon takes one away, and the stored cart total follows.
 */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The application context is enough to read the stored cart total.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private CartFragment cart;
	private ListView list;

	@Test
	public void theTotalFollowsTheUnitsAfterARowPriceIsEditedOrReset() throws Exception {
		open();
		TextView price = (TextView) row(0).findViewById(R.id.stencil__edit_price);
		price.setText("8");
		// Pressing Done on the keyboard applies the typed price.
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		row(0).findViewById(R.id.stencil__layout_parent).performClick();
		// A tap adds one unit to the first row: 3 × 8 + 1 × 5 = 29.
		assertEquals(29.0, total(), 0.001);

		row(0).findViewById(R.id.stencil__dynamic_reset_price).performClick();
		row(0).findViewById(R.id.stencil__dynamic_catalog_delete).performClick();
		// Resetting puts the first row back at 10 and delete takes one unit away: 2 × 10 + 5 = 25.
		assertEquals(25.0, total(), 0.001);
		assertEquals(View.VISIBLE, cart.getView().findViewById(R.id.stencil__dynamic_edit_price_total_image).getVisibility());
	}

	@Test
	public void hiddenPriceEditingKeepsTheEditIconsHidden() throws Exception {
		open();
		// HIDE_EDIT_PRICE as the screen read it from the configuration
		java.lang.reflect.Field hide = CartFragment.class.getDeclaredField("hideEditPrice");
		// The field is private, so reflection is needed to set it on the running screen.
		hide.setAccessible(true);
		hide.set(cart, true);
		// The tap redraws the screen, so the flag is applied before the icons are checked.
		row(0).findViewById(R.id.stencil__layout_parent).performClick();
		assertEquals(View.GONE, cart.getView().findViewById(R.id.stencil__dynamic_edit_price_total_image).getVisibility());
		assertEquals(View.GONE, cart.getView().findViewById(R.id.stencil__dynamic_reset_price_total_image).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.stencil__dynamic_edit_price).getVisibility());
	}

	/** A cart of 2 × 10 and 1 × 5. */
	private void open() throws Exception {
		OrdersTestApp.bindMenu(null);
		TestApp.signIn(temp.newFolder("central"));
		OrdersTestApp.cart("201", "Alpha", 0, 0, null, "{}");
		OrdersTestApp.item("201", "SKU1", "Lamp", 2, "10");
		OrdersTestApp.item("201", "SKU2", "Vase", 1, "5");
		final MainActivity main = OrdersTestApp.openMain();
		// The "25" passed in matches the sum of the items inserted above.
		CartFragment.openCart(main, "201", "Alpha", "25", null);
		// The cart fragment is added asynchronously, so its view and list are only read after it
		// fills the content frame.
		assertTrue(TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CartFragment));
		cart = (CartFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		list = (ListView) cart.getView().findViewById(R.id.stencil_cart_items_list);
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new view each call, so every row() call
		// reflects the current data.
		return list.getAdapter().getView(position, null, list);
	}

	private double total() {
		return new ContentUriCarts(app).getTotal("201");
	}
}
