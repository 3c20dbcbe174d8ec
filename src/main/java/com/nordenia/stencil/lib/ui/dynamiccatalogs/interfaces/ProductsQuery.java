/*
 * Column list and cursor indices for product rows, joined with their price list amount and asset
 * content path.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

/**
 * Allows use of {@link android.content.ContentProvider} query and query of the
 * cursor.
 */
public interface ProductsQuery {

    /**
     * The columns come from three tables, so the query URI must join products, prices_lists and
     * assets. Gallery uses the product-price URI for this.
     */
    String[] PROJECTION = {
    		"products._id",
    		"products.catalogId",
    		"products.catalogPage",
    		"products.name",
    		"products.description",
    		"products.sku",
    		"prices_lists.ammount",
    		"assets.contentpath",
    		"products.discriminator",
    		"prices_lists.priceList",
        };

    int ID = 0;
    int CATALOGID = 1;
    int CATALOGPAGE = 2;
    int NAME = 3;
    int DESCRIPTION = 4;
    int SKU = 5;
    int PRICE = 6;
    int CONTENTPATH = 7;
    int DESCRIMINATOR = 8;
}
