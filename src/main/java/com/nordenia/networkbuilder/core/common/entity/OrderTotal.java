/*
 * An order's priced figures from the server; Totals.calculate sums SubtotalAmount, TotalAmount and
 * TotalPV of its initial and order totals.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class OrderTotal {
	public double SubtotalAmount;
	/** Discount (negative) or surcharge on the subtotal. */
	public double Adjustment;
	public double TaxPercent;
	public double TaxAmount;
	public double ShippingCost;
	public double ShipTaxPercent;
	public double ShippingTax;
	public double TotalPV;
	public double TotalAmount;
	public double CashAmount;
	public double CreditAmount;
}
