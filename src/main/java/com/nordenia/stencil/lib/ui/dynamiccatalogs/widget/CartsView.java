/*
 * A vertical row inflated from stencil__view_carts. Its set method fills the name, shows the
 * formatted total or hides it, and draws the buyer-type marks through CustomerTypes.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

/**
 * One cart in a carts strip: its name, its total and its buyer type.
 */
public class CartsView extends LinearLayout {

	private TextView mName;
	private TextView mTotal;
	private LinearLayout mBuyerType;

	public CartsView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.stencil__view_carts, this, true);
		mName = (TextView) findViewById(R.id.stencil__carts_view_name);
		mTotal = (TextView) findViewById(R.id.stencil__carts_view_total);
		mBuyerType = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	}

	public void set(String name, String total, boolean hidePrice, String buyerType) {
		mName.setText(name);
		if (hidePrice) {
			// GONE rather than INVISIBLE, so the hidden total takes no space.
			mTotal.setVisibility(View.GONE);
		} else {
			// The total is shown as the currency symbol, a space, then the two parts from
			// getDecimalNumberParts joined by a dot.
			String[] numbers = NumberUtils.getDecimalNumberParts(total);
			mTotal.setText(getContext().getString(R.string.stencil__currency_symbol) + " " + numbers[0] + "." + numbers[1]);
			// Set back to VISIBLE because an earlier call may have hidden it.
			mTotal.setVisibility(View.VISIBLE);
		}
		CustomerTypes.fillBuyerTypeLinearlayout(mBuyerType, buyerType);
	}
}
