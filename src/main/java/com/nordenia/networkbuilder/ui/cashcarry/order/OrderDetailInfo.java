package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nordenia.stencil.lib.R;

/**
 * Opens the detail screens of a sent order.
 */
public class OrderDetailInfo {

	private OrderDetailInfo() {
	}

	/**
	 * Opens the partial payment of the cart's pending credit in the content frame, on the back
	 * stack, so that Cancel or a stored payment returns to the screen that opened it. The screen reads
	 * the cart itself; name and total are not used.
	 */
	public static void openCreditCart(FragmentActivity activity, String cartId, String name, String total) {
		OrderDetailPartialPayment fragment = new OrderDetailPartialPayment();
		Bundle args = new Bundle();
		args.putString("cartId", cartId);
		fragment.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out)
				.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}
}
