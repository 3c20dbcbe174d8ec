package com.nordenia.networkbuilder.core.enroll.entity;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

/**
 * The totals of an order or enrollment (the "TOTALS" object of its JSON). A cart's fresh TOTALS
 * has only the flat figures, so the nested totals start empty.
 */
public class Totals {
	/** The cart's subtotal; then, after calculate, the subtotal of what is charged now. */
	public double subtotal;
	/** What is charged now: the initial order's total plus the order's. */
	public double total;
	public double totalPv;
	/** An enrollee's first order. */
	public OrderTotal initialOrderTotals = new OrderTotal();
	/** An enrollee's recurring order, charged later. */
	public OrderTotal autoshipOrderTotals = new OrderTotal();
	/** An order. */
	public OrderTotal orderSendOrderTotals = new OrderTotal();

	/**
	 * Brings the summary figures in line with the order totals. An order not yet priced (its
	 * SubtotalAmount 0) takes the cart's subtotal. The autoship order is not charged now, so it
	 * counts in none of the figures.
	 */
	public void calculate() {
		if (orderSendOrderTotals.SubtotalAmount == 0d) {
			orderSendOrderTotals.SubtotalAmount = subtotal;
		}
		subtotal = initialOrderTotals.SubtotalAmount + orderSendOrderTotals.SubtotalAmount;
		total = initialOrderTotals.TotalAmount + orderSendOrderTotals.TotalAmount;
		totalPv = initialOrderTotals.TotalPV + orderSendOrderTotals.TotalPV;
	}
}
