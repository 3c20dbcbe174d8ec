package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;

import java.util.List;

/**
 * The lines of a private order's summary: as the public summary's, with each product's back
 * order and delivered quantities, which the seller may change. What is typed goes into the
 * line's OrderItem (BkOdrQty, Delivered), so a row built again shows it.
 */
public class SummaryProductsAdapter extends com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter {

	public SummaryProductsAdapter(Context context, List<Object> items) {
		super(context, items);
	}

	@Override
	protected int getProductLayout() {
		return R.layout.cashcarry__item_summary_product;
	}

	@Override
	protected void bindProduct(View view, OrderItem item) {
		super.bindProduct(view, item);
		EditText backOrder = (EditText) view.findViewById(R.id.cc__product_backorder_quantity);
		EditText delivered = (EditText) view.findViewById(R.id.cc__product_delivered_quantity);
		if (backOrder.getTag() == null) {
			backOrder.addTextChangedListener(new QuantityWatcher(backOrder, true));
			delivered.addTextChangedListener(new QuantityWatcher(delivered, false));
		}
		// the row's line is set as the fields' tag only after their text, so that the watchers
		// do not write the text back into the line being shown
		backOrder.setTag(null);
		delivered.setTag(null);
		backOrder.setText(String.valueOf(item.BkOdrQty));
		delivered.setText(String.valueOf(item.Delivered));
		backOrder.setTag(item);
		delivered.setTag(item);
	}

	/** Writes a quantity field's value, empty as 0, into the OrderItem tagged on the field. */
	private static class QuantityWatcher implements TextWatcher {

		private final EditText mField;
		private final boolean mBackOrder;

		QuantityWatcher(EditText field, boolean backOrder) {
			mField = field;
			mBackOrder = backOrder;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			OrderItem item = (OrderItem) mField.getTag();
			if (item == null) {
				return;
			}
			int quantity = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;
			if (mBackOrder) {
				item.BkOdrQty = quantity;
			} else {
				item.Delivered = quantity;
			}
		}
	}
}
