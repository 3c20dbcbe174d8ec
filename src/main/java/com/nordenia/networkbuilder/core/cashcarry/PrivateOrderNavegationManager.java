package com.nordenia.networkbuilder.core.cashcarry;

import android.content.Context;

import com.nordenia.stencil.lib.R;

/**
 * Walks the steps of a private order (R.array.private_order_fragments); the order's JSON is kept
 * in the "Session" preferences under PRIVATE_ORDER_DATA.
 */
public class PrivateOrderNavegationManager extends OrderNavegationManager {

	public PrivateOrderNavegationManager(Context context) {
		super(context, R.array.private_order_fragments, R.array.private_order_fragment_titles, "PRIVATE_ORDER_DATA");
	}
}
