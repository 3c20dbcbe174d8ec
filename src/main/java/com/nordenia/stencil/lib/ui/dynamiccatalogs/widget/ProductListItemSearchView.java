/*
 * Inflates the search-row layout into itself once in the constructor, keeps its three text views,
 * and fills them on each set call. The page value is formatted into a string resource rather than
 * shown bare.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * A row of the product search list: name, SKU and the catalog page the product is on.
 */
public class ProductListItemSearchView extends LinearLayout {

	private TextView mName;
	private TextView mSku;
	private TextView mPage;

	public ProductListItemSearchView(Context context) {
		super(context);
		// Attaching with true makes this LinearLayout the parent, so the findViewById calls below
		// find the inflated children.
		LayoutInflater.from(context).inflate(R.layout.stencil__view_product_list_search_item, this, true);
		mName = (TextView) findViewById(R.id.stencil__product_search_name);
		mSku = (TextView) findViewById(R.id.stencil__product_search_sku);
		mPage = (TextView) findViewById(R.id.stencil__product_search_page);
	}

	public void set(String sku, String name, String page) {
		mName.setText(name);
		mSku.setText(sku);
		mPage.setText(getContext().getString(R.string.stencil__product_search_page, page));
	}
}
