/*
 * Checks Totals.calculate on a cart parsed with Gson and on totals set by hand.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;

import org.junit.Test;

public class TotalsTest {

	@Test
	public void aFreshCartIsPricedAtItsSubtotal() {
		OrderPojo order = new Gson().fromJson("{\"CartId\": 7, \"Order\": {\"OrderItems\": [{\"Sku\": \"A\", \"Qty\": 2, \"Price\": 12.5}]},"
				+ " \"TOTALS\": {\"subtotal\": 25.0, \"total\": 0.0}}", OrderPojo.class);
		order.totals.calculate();

		// Gson reads the numeric CartId into a string, and the order is editable when the JSON
		// does not say otherwise. calculate copies the subtotal of 25 into the sent order's totals
		// and leaves the total at 0.
		assertEquals("7", order.CartId);
		assertEquals(true, order.editableOrder);
		assertEquals(25.0, order.totals.orderSendOrderTotals.SubtotalAmount, 0);
		assertEquals(25.0, order.totals.subtotal, 0);
		assertEquals(0.0, order.totals.total, 0);
	}

	@Test
	public void whatIsChargedNowIsTheInitialOrderAndTheOrderButNotTheAutoship() {
		Totals totals = new Totals();
		totals.subtotal = 40;
		totals.orderSendOrderTotals.SubtotalAmount = 38;
		totals.orderSendOrderTotals.TotalAmount = 45.16;
		totals.orderSendOrderTotals.TotalPV = 20;
		totals.initialOrderTotals.SubtotalAmount = 100;
		totals.initialOrderTotals.TotalAmount = 113.5;
		totals.initialOrderTotals.TotalPV = 50;
		totals.autoshipOrderTotals.TotalAmount = 60;
		totals.calculate();

		// The subtotal becomes 100 + 38 = 138, replacing the preset 40, while the sent order's own
		// 38 stays. The total is 113.5 + 45.16 = 158.66 and the PV is 50 + 20 = 70; the autoship's
		// 60 is left out.
		assertEquals(38, totals.orderSendOrderTotals.SubtotalAmount, 0);
		assertEquals(138, totals.subtotal, 1e-9);
		assertEquals(158.66, totals.total, 1e-9);
		assertEquals(70, totals.totalPv, 1e-9);
	}
}
