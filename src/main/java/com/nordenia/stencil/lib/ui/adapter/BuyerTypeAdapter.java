/*
 * Backs a single-choice list of buyer-type strings. The chosen position lives in mSelected:
 * getView checks the row at that position, and each row's click moves mSelected, redraws the list
 * and tells the listener. Setting a listener reports the current choice at once, if there is one.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Buyer types to choose one from. With enabled, the first type starts chosen and is reported to
 * the listener as soon as it is set.
 */
public class BuyerTypeAdapter extends BaseAdapter {

	public interface OnBuyerTypeClickListener {
		void OnBuyerTypeClick(int position, String buyerType);
	}

	private final LayoutInflater mInflater;
	private final List<String> mBuyerTypes;
	private int mSelected;
	private OnBuyerTypeClickListener mListener;

	public BuyerTypeAdapter(Context context, List<String> buyerTypes, boolean enabled) {
		mInflater = LayoutInflater.from(context);
		mBuyerTypes = buyerTypes;
		// -1 means nothing is chosen. An empty list keeps -1 even when enabled, so the
		// get(mSelected) below is never reached for it.
		mSelected = enabled && !buyerTypes.isEmpty() ? 0 : -1;
	}

	public void setOnBuyerTypeClickListener(OnBuyerTypeClickListener listener) {
		mListener = listener;
		// For example, enabled with types [A, B], setting a listener reports (0, A) before any
		// tap.
		if (mListener != null && mSelected >= 0) {
			mListener.OnBuyerTypeClick(mSelected, mBuyerTypes.get(mSelected));
		}
	}

	@Override
	public int getCount() {
		return mBuyerTypes.size();
	}

	@Override
	public String getItem(int position) {
		return mBuyerTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is, so the cast relies on every row coming from this same
		// single-choice layout.
		CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
		view.setText(getItem(position));
		view.setChecked(position == mSelected);
		// The listener is replaced on each bind, so a recycled view reports the position it was
		// last bound to.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelected = position;
				// Redraws every row so the previously checked one is unchecked.
				notifyDataSetChanged();
				if (mListener != null) {
					mListener.OnBuyerTypeClick(position, getItem(position));
				}
			}
		});
		return view;
	}
}
