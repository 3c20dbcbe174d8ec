/*
 * Opens My orders on two carts and checks its table, totals and state filter. open stores both
 * carts through OrdersTestApp, starts MainActivity and waits for the table. Each test then reads
 * cells by row and column, with column -1 being the row header.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.nordenia.networkbuilder.ui.order.OrdersTestApp;
import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My orders: one family row per cart and one row per line, the grand total and what is receivable,
 * and the state filter.
 */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersFragmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private MainActivity main;

	/**
	 * Opens My orders on Ana's sent cart (100 on credit, 30 paid, a line of 2 x 50) and a second
	 * cart of a line of 1 x 20.5.
	 */
	private TableFixHeaders open(String cartId, String name, int typeOrder, int sincronized, String extraData) throws Exception {
		OrdersTestApp.bindMenu(MyOrdersFragment.class);
		TestApp.signIn(temp.newFolder("central"));
		// The first cart is sent with flags 1 | 2 and a credit of 100; its payment of 30 leaves 70
		// receivable.
		OrdersTestApp.cart("301", "Ana", 1, 1 | 2, "100", OrdersTestApp.sentOrder("301", 100));
		OrdersTestApp.item("301", "SKU100", "Lamp", 2, "50");
		OrdersTestApp.payment("301", "p1", 30);
		OrdersTestApp.cart(cartId, name, typeOrder, sincronized, null, extraData);
		OrdersTestApp.item(cartId, "SKU101", "Vase", 1, "20.5");
		main = OrdersTestApp.openMain();
		assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.table) != null));
		return (TableFixHeaders) main.findViewById(R.id.table);
	}

	@Test
	public void tableOfTheOrdersWithTotalsAndReceivable() throws Exception {
		TableFixHeaders table = open("302", "Bob", 0, 0, "{}");
		// There are four rows: a family row and one line row for each of the two carts.
		assertEquals(4, table.getAdapter().getRowCount());
		assertEquals("Ana $ 100.00", text(table.getCell(0, -1), android.R.id.text1));
		assertEquals("Receivable $ 70.00", text(table.getCell(0, 0), android.R.id.text2));
		// Column 4 of a family row holds its action: the credit mark for the sent cart, and
		// checkout for the unsent cart in row 2.
		assertEquals(View.VISIBLE, table.getCell(0, 4).findViewById(R.id.order_credit).getVisibility());
		assertEquals("SKU100", text(table.getCell(1, -1), android.R.id.text1));
		assertEquals("Lamp", text(table.getCell(1, 0), android.R.id.text1));
		// The line amount is the quantity times the price, 2 x 50.
		assertEquals("100.00", text(table.getCell(1, 4), android.R.id.text1));
		assertEquals(View.VISIBLE, table.getCell(2, 4).findViewById(R.id.order_checkout).getVisibility());
		// The grand total is 100 + 20.5 = 120.50; the second cart adds nothing to the receivable.
		assertEquals("Total $ 120.50", text(main.findViewById(R.id.total_text)));
		assertEquals("Receivable $ 70.00", text(main.findViewById(R.id.total_pending_payment_text)));

		((Spinner) main.findViewById(R.id.state_filter_sppiner)).setSelection(5);
		// Filter position 5 keeps only the first cart's two rows; the wait lets the table refresh.
		TestApp.idleUntil(() -> ((TableFixHeaders) main.findViewById(R.id.table)).getAdapter().getRowCount() == 2);
		assertEquals(2, table.getAdapter().getRowCount());
		assertEquals("Total $ 100.00", text(main.findViewById(R.id.total_text)));
	}

	@Test
	public void familyCellsShowOnlyTheirColumnsTexts() throws Exception {
		// the second cart is sent with no credit stored
		TableFixHeaders table = open("303", "Cruz", 1, 1 | 2, OrdersTestApp.sentOrder("303", 0));
		// Row 2 is the second cart's family row, and with no credit its receivable text is hidden.
		assertEquals(View.INVISIBLE, table.getCell(2, 0).findViewById(android.R.id.text2).getVisibility());
		// the table recycles a family row's cells between its first two columns
		View name = table.getAdapter().getView(0, 0, table.getCell(0, -1), table);
		// Binding column 0 into a view last used by the header must clear the header's text. The
		// reverse must clear the receivable line, so no stale text shows.
		assertEquals("", text(name, android.R.id.text1));
		View receivable = table.getAdapter().getView(0, -1, table.getCell(0, 0), table);
		assertEquals("Ana $ 100.00", text(receivable, android.R.id.text1));
		assertEquals("", text(receivable, android.R.id.text2));
	}

	/**
	 * Reads the text of the TextView with this id inside a cell or the screen.
	 */
	private static String text(View view, int id) {
		return text(view.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
