/*
 * Builds TotalsView widgets directly, fills one Totals object, and checks the formatted amounts
 * and the visible rows for the public and the private order flows.
 */
package com.nordenia.networkbuilder.ui.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The totals panel shows the rows of the flow it serves, filled from that flow's totals. */
@RunWith(RobolectricTestRunner.class)
public class TotalsViewTest {

	@Test
	public void aPublicOrderShowsItsOrderTotalsWithoutDiscountOrEnrollRows() {
		// The amounts are formatted with the default locale, and US gives "1,234.50". The finally
		// restores the previous default, so other tests keep their own locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			showsOrderTotals();
		} finally {
			Locale.setDefault(locale);
		}
	}

	private void showsOrderTotals() {
		TotalsView view = new TotalsView(RuntimeEnvironment.getApplication());
		Totals totals = new Totals();
		totals.orderSendOrderTotals.SubtotalAmount = 1234.5;
		totals.orderSendOrderTotals.TaxAmount = 86.42;
		totals.orderSendOrderTotals.ShippingCost = 6.5;
		// The parts add up: 1234.5 + 86.42 + 6.5 = 1327.42, which is shown as "1,327.42".
		totals.orderSendOrderTotals.TotalAmount = 1327.42;
		view.setTotals(totals, TotalsHelper.ORDER_PUBLIC);

		assertEquals("1,234.50", text(view, R.id.networkbuilder__order_subtotal));
		assertEquals("6.50", text(view, R.id.networkbuilder__order_shipping));
		assertEquals("1,327.42", text(view, R.id.networkbuilder__order_total));
		// The public flow hides tableRow17 and tableRow3 and shows tableRow16.
		assertEquals(View.GONE, view.findViewById(R.id.tableRow17).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.tableRow3).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.tableRow16).getVisibility());

		// A private order shows the same shipping cost, and its discount
		totals.orderSendOrderTotals.ShippingTax = 0.65;
		// The same Totals object is reused with a shipping tax and an adjustment, and a new view
		// is built for the ORDER flow.
		totals.orderSendOrderTotals.Adjustment = -4;
		TotalsView privateOrder = new TotalsView(RuntimeEnvironment.getApplication());
		privateOrder.setTotals(totals, TotalsHelper.ORDER);
		// The 0.65 shipping tax is not added to the shipping shown, which stays 6.50. The
		// adjustment of -4 appears as the discount -4.00.
		assertEquals("6.50", text(privateOrder, R.id.networkbuilder__order_shipping));
		assertEquals("-4.00", text(privateOrder, R.id.networkbuilder__order_discount));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
