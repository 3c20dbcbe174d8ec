package com.nordenia.stencil.lib.core.catalogs.entity;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * The buyer types a product is sold to, shown as badges.
 */
public class CustomerTypes {

	/**
	 * Replaces the layout's badges with one per buyer type of the discriminator ("A|B").
	 */
	public static void fillBuyerTypeLinearlayout(LinearLayout layout, String discriminator) {
		layout.removeAllViews();
		if (discriminator == null) {
			return;
		}
		for (String buyerType : discriminator.split("[|]")) {
			if (buyerType.trim().length() > 0) {
				TextView badge = new TextView(layout.getContext());
				badge.setText(buyerType.trim());
				badge.setTextColor(layout.getResources().getColor(R.color.stencil__white));
				badge.setBackgroundResource(R.drawable.stencil__buyer_type_badge);
				badge.setPadding(8, 2, 8, 2);
				layout.addView(badge);
			}
		}
	}
}
