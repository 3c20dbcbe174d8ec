/*
 * Sku, Price, PV, UV and quantities; OrderItem extends it.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class Product {
	public String Sku;
	public double Price;
	public double PV;
	public double UV;
	public int availQty;
	public int bkOdrQty;
}
