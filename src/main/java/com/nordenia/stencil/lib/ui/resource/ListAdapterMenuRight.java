/*
 * Holds the right drawer's filter rows in one list, where a header flag picks each row's layout
 * and view type. Only addSectionHeaderItem sets that flag. Rows keep the order they were added in,
 * and each add redraws the list. getView then bolds and colours the items by their selected flag.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;

/**
 * Rows of the right drawer's filter list: section headers (view type 1) and items (view type 0),
 * in the order they are added. A selected item is drawn highlighted.
 */
public class ListAdapterMenuRight extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	/**
	 * One row of the filter list.
	 */
	public static class ItemMenuRight {

		private int id;
		private String name;
		private boolean selected;
		/**
		 * False from the constructor, so one class serves both kinds of row.
		 */
		private boolean header;

		public ItemMenuRight(int id, String name, boolean selected) {
			this.id = id;
			this.name = name;
			this.selected = selected;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	private final LayoutInflater mInflater;
	private ArrayList<ItemMenuRight> mData = new ArrayList<ItemMenuRight>();

	public ListAdapterMenuRight(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void addItem(ItemMenuRight item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(ItemMenuRight item) {
		item.header = true;
		mData.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy. A change to a row's selected flag shows after the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<ItemMenuRight> getmData() {
		return mData;
	}

	/**
	 * Swaps in the given list as it is, with no redraw of its own.
	 */
	public void setmData(ArrayList<ItemMenuRight> mData) {
		this.mData = mData;
	}

	/**
	 * getViewTypeCount returns 2, so the list hands getView only a convertView of the same kind,
	 * and a reused view always has the right layout.
	 */
	@Override
	public int getItemViewType(int position) {
		return mData.get(position).header ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ItemMenuRight getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemMenuRight item = getItem(position);
		if (convertView == null) {
			int layout = item.header ? R.layout.stencil__item_menu_right_header : R.layout.stencil__item_menu_right;
			convertView = mInflater.inflate(layout, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.stencil__menu_right_text);
		text.setText(item.getName());
		// Headers keep their layout's font and colour. Items switch between bold in the selected
		// colour and the default font in the widgets text colour. Both are set every time because
		// the row may be a reused one.
		if (!item.header) {
			text.setTypeface(item.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			text.setTextColor(convertView.getResources().getColor(item.isSelected() ? R.color.stencil__orders_selected : R.color.stencil__widgets_text));
		}
		return convertView;
	}
}
