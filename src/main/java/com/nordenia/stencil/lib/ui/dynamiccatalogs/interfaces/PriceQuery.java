package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
 * Allows use of {@link android.content.ContentProvider} query and query of the
 * cursor.
 */
public interface PriceQuery {

	String[] PROJECTION = {
			"prices_lists.sku",
			"prices_lists.ammount",
			"prices_lists.priceList",
	};

	int SKU = 0;
	int AMMOUNT = 1;
	int PRICELIST = 2;
}
