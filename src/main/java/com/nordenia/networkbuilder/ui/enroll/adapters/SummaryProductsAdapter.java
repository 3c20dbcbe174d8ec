/*
 * Turns a mixed list of title objects and OrderItems into two row types, with getViewTypeCount and
 * getItemViewType kept in step so ListView only hands a recycled view back to a row of the same
 * type. Subclasses change product rows through getProductLayout and bindProduct.
 */
package com.nordenia.networkbuilder.ui.enroll.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;

import java.util.List;

/**
 * The lines of an order's summary: a row of type 1 for each OrderItem (sku, name, quantity and
 * price) and a title row of type 0 for anything else, shown as its text.
 */
public class SummaryProductsAdapter extends BaseAdapter {

	public static final int TYPE_HEADER = 0;
	public static final int TYPE_PRODUCT = 1;

	private final Context mContext;
	private List<Object> mItems;

	public SummaryProductsAdapter(Context context, List<Object> items) {
		mContext = context;
		mItems = items;
	}

	public void reloadItems(List<Object> items) {
		// The given list itself is kept, so changes made to it afterwards show only after another
		// notifyDataSetChanged.
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position) instanceof OrderItem ? TYPE_PRODUCT : TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(mContext).inflate(R.layout.networkbuilder__item_summary_header, parent, false);
			((TextView) view).setText(String.valueOf(mItems.get(position)));
			return view;
		}
		View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(getProductLayout(), parent, false);
		bindProduct(view, (OrderItem) mItems.get(position));
		return view;
	}

	/** The layout of a product row. */
	protected int getProductLayout() {
		// A layout returned here must still hold the four ids that bindProduct finds, unless
		// bindProduct is overridden too.
		return R.layout.networkbuilder__item_summary_product;
	}

	protected void bindProduct(View view, OrderItem item) {
		((TextView) view.findViewById(R.id.cc__product_sku)).setText(item.Sku);
		((TextView) view.findViewById(R.id.cc__product_description)).setText(item.Description);
		((TextView) view.findViewById(R.id.cc__product_quantity)).setText(String.valueOf(item.Qty));
		((TextView) view.findViewById(R.id.cc__product_price)).setText(Utils.formatNumber(item.Price, 2));
	}
}
