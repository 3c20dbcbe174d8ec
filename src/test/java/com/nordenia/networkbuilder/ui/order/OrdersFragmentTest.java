/*
 * Drives the orders screen from end to end under Robolectric. Each test signs in on its own
 * temporary central folder and opens the main screen with a one-item menu that lands on
 * OrdersFragment. It stores carts and lines through OrdersTestApp, taps rows of the right drawer,
 * and reads the names from the cart list's adapter. A state filter and a type filter stay selected
 * until another row of the same group is tapped, so later assertions depend on earlier taps.
 */
package com.nordenia.networkbuilder.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The orders list and its right-drawer filters. Drawer rows: 0 state header, 1 all states, 2 not
 * sent, 3 sent, 4 back order, 5 credit pending, 6 type header, 7 all types, 8 customer, 9 own.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {

	/**
	 * A new folder for each test keeps the central data that signIn writes from reaching other
	 * tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private MainActivity main;

	@Test
	public void listsTheCartsWithItemsAndFiltersThemFromTheDrawer() throws Exception {
		open();
		OrdersTestApp.cart("1", "Alpha", 0, 0, null, "{}");
		OrdersTestApp.item("1", "SKU1", "Lamp", 3, "10");
		OrdersTestApp.cart("2", "Beta", 1, 1, null, "{}");
		OrdersTestApp.item("2", "SKU1", "Lamp", 1, "10");
		OrdersTestApp.cart("3", "Gamma", 1, 1 | 2, "40", "{}");
		OrdersTestApp.item("3", "SKU2", "Rug", 2, "20");
		// This cart has no lines, and the list below expects only three names, so a cart without
		// items is left out.
		OrdersTestApp.cart("4", "Empty", 0, 0, null, "{}");
		drawer(1);
		assertEquals("[Alpha, Beta, Gamma]", names());
		// Row 0 is Alpha, and its one line has quantity 3.
		assertEquals("3 item(s)", row(0, R.id.stencil__view_listorder_amount));

		// Credit pending keeps only Gamma, the one cart whose flags carry bit 2 (1 | 2).
		drawer(5);
		assertEquals("[Gamma]", names());
		// Own is tapped while credit pending is still set. Tapping all states afterwards shows
		// that the type choice survived: Beta and Gamma are the carts stored with type_order 1.
		drawer(9);
		drawer(1);
		assertEquals("[Beta, Gamma]", names());
		// Customer keeps Alpha, which has type_order 0, while all states is still selected.
		drawer(8);
		assertEquals("[Alpha]", names());
	}

	@Test
	public void stateFiltersMatchTheSyncBits() throws Exception {
		open();
		// Each name is "Cart " plus its flag value, so an expected name shows its bits. Every cart
		// gets one line, so none is dropped as empty.
		int[] flags = {0, 1, 1 | 2, 4, 1 | 8, 1 | 4};
		for (int i = 0; i < flags.length; i++) {
			OrdersTestApp.cart(String.valueOf(i + 1), "Cart " + flags[i], 0, flags[i], null, "{}");
			OrdersTestApp.item(String.valueOf(i + 1), "SKU1", "Lamp", 1, "10");
		}
		// Not sent expects the carts with bit 1 clear: 0 and 4.
		drawer(2);
		assertEquals("[Cart 0, Cart 4]", names());
		// Sent expects bit 1 set: 1, 3, 9 and 5. The assertion lists them in name order, so Cart 5
		// (stored sixth) comes before Cart 9 (stored fifth).
		drawer(3);
		assertEquals("[Cart 1, Cart 3, Cart 5, Cart 9]", names());
		// Back order expects bit 4 whether or not bit 1 is set: 4 and 5.
		drawer(4);
		assertEquals("[Cart 4, Cart 5]", names());
		// Credit pending expects bit 2, so only 3 (1 | 2) is listed. Cart 9 (1 | 8) is in none of
		// these three lists.
		drawer(5);
		assertEquals("[Cart 3]", names());
	}

	@Test
	public void aLongPressAsksToDeleteAndDoesNotOpenTheCart() throws Exception {
		open();
		OrdersTestApp.cart("1", "Alpha", 0, 0, null, "{}");
		OrdersTestApp.item("1", "SKU1", "Lamp", 3, "10");
		drawer(1);
		View row = list().getChildAt(0);
		// Down and up share one down time, so they form one gesture. Between them the looper runs
		// for twice the long-press timeout, so the long press fires before the up.
		long down = SystemClock.uptimeMillis();
		list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, row.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row.getHeight() / 2f, 0));
		TestApp.idleUntil(() -> true);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The content frame still holds OrdersFragment, so the long press did not also open the
		// cart.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OrdersFragment);
	}

	private void open() throws Exception {
		OrdersTestApp.bindMenu(OrdersFragment.class);
		TestApp.signIn(temp.newFolder("central"));
		main = OrdersTestApp.openMain();
		// The menu's initial item is 0, so its one item opens OrdersFragment at start. The test
		// waits for that fragment transaction to run.
		assertTrue(TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OrdersFragment));
	}

	/** Taps a row of the right drawer's filter list. */
	private void drawer(int position) throws Exception {
		ListView filters = main.getMenuListRight();
		// The position doubles as the row id. The idle that follows lets the list reload before
		// names() reads it.
		filters.performItemClick(null, position, position);
		TestApp.idleUntil(() -> true);
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.stencil_cart_view_listorder);
	}

	/**
	 * Gives a string such as "[Alpha, Beta, Gamma]", so one assertion checks both the names and
	 * their order.
	 */
	private String names() {
		ListAdapter adapter = list().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Cart) adapter.getItem(i)).name);
		}
		return names.toString();
	}

	/**
	 * Builds a new row view without a convertView instead of reading an on-screen child.
	 */
	private String row(int position, int id) {
		return ((android.widget.TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
	}
}
