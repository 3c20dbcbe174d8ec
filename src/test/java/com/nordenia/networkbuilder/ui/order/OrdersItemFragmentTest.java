/*
 * Checks the line list of one stored cart. open stores cart 201 with two lines, starts the main
 * screen directly, and adds an OrdersItemFragment with the arguments the list screen passes. Tests
 * then click row views built from the adapter. Quantities and totals are read back from the stored
 * data through OrderUtils and ContentUriCarts, as well as from the screen.
 */
package com.nordenia.networkbuilder.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The lines of one cart: a tap adds one, the delete icon takes one away (the last one deletes the
 * line), and the stored cart total follows; a sent cart is read-only.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersItemFragmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that a test can drive the activity through pause and resume.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	@Test
	public void tapAddsOneAndDeleteTakesOneAway() throws Exception {
		open(0, 0);
		// Tapping row 0 (SKU1, 2 × 10) adds one, giving quantity 3 and a stored total of 3 × 10 +
		// 1 × 5 = 35.
		row(0).findViewById(R.id.stencil__layout_parent).performClick();
		assertEquals(3, OrderUtils.getItems(app, 201).get(0).quantity);
		assertEquals(35.0, new ContentUriCarts(app).getTotal("201"), 0.001);

		// Row 1 is the Vase line with quantity 1, so taking one away deletes the line. The total
		// drops to 30 and the items label to 3.
		row(1).findViewById(R.id.stencil__view_listorder_item_listitem_delete).performClick();
		List<CartItem> items = OrderUtils.getItems(app, 201);
		assertEquals(1, items.size());
		assertEquals("SKU1", items.get(0).sku);
		assertEquals(30.0, new ContentUriCarts(app).getTotal("201"), 0.001);
		assertEquals("30", ((TextView) main.findViewById(R.id.textViewPriceViewPrice)).getText().toString());
		assertEquals("3", ((TextView) main.findViewById(R.id.stencil__view_listorder_item_totalitems_textview)).getText().toString());

		// the update icon opens the cart editor, editable
		ActionBarCustomizationUtil.getCustomActionBarView(main).findViewById(R.id.actionbar__delete).performClick();
		// The replace is not immediate, so the test idles until the content frame holds
		// CartFragment.
		assertTrue(TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CartFragment));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getBoolean("cartEditable"));
	}

	@Test
	public void aSentCartIsReadOnly() throws Exception {
		// sincronized 1 marks the cart as sent, and the same tap leaves the quantity at 2.
		open(1, 0);
		row(0).findViewById(R.id.stencil__layout_parent).performClick();
		assertEquals(2, OrderUtils.getItems(app, 201).get(0).quantity);
	}

	@Test
	public void aSentCustomerOrderGivesBackTheBarBelowAfterTheAppResumes() throws Exception {
		open(1, 1);
		// This is the bar view before the pause and resume. After popping back, a different view
		// must be in place, which shows that the screen below installed its own bar again.
		View own = ActionBarCustomizationUtil.getCustomActionBarView(main);
		controller.pause().resume();
		main.getSupportFragmentManager().popBackStackImmediate();
		assertNotSame(own, ActionBarCustomizationUtil.getCustomActionBarView(main));
	}

	/** A cart of 2 × 10 and 1 × 5 over a screen with its bar, opened with the line list's arguments. */
	private void open(int sincronized, int cartType) throws Exception {
		// With a null screen the menu item opens nothing, and the fragment is added by hand below.
		OrdersTestApp.bindMenu(null);
		TestApp.signIn(temp.newFolder("central"));
		OrdersTestApp.cart("201", "Alpha", 0, sincronized, null, "{}");
		OrdersTestApp.item("201", "SKU1", "Lamp", 2, "10");
		OrdersTestApp.item("201", "SKU2", "Vase", 1, "5");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Builds the custom bar whose views the tests later read and click.
		ActionBarCustomizationUtil.makeActionBar("Orders", main);
		OrdersItemFragment fragment = new OrdersItemFragment();
		Bundle args = new Bundle();
		args.putLong("cartId", 201);
		args.putString("cartName", "Alpha");
		// total and totalItems match the stored lines: 2 × 10 + 1 × 5 = 25, and 2 + 1 = 3.
		args.putString("total", "25");
		args.putInt("totalItems", 3);
		args.putString("MemberType", "Customer");
		args.putInt("cartType", cartType);
		args.putInt("sincronized", sincronized);
		args.putInt("sendCart", 2);
		fragment.setArguments(args);
		main.addFragment(fragment);
		// The fragment attaches later, so the list is looked up only once its view exists.
		assertTrue(TestApp.idleUntil(() -> fragment.getView() != null));
		list = (ListView) fragment.getView().findViewById(R.id.stencil__view_listorder_item_list);
		// Two rows, one for each stored line, confirm that the data loaded before any test taps.
		assertEquals(2, list.getAdapter().getCount());
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
