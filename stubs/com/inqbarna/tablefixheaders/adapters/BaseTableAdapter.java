/*
 * Stand-in for the TableFixHeaders library's table adapter (the library is not served here): the
 * members that the app's tables override. Rows and columns start at -1: row -1 is the header row
 * and column -1 the fixed first column.
 */
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTableAdapter {

	/** Rows below the header row. */
	public abstract int getRowCount();

	/** Columns right of the fixed first column. */
	public abstract int getColumnCount();

	/**
	 * The view of a cell; convertView is a view of the same type that can be reused, or null.
	 */
	public abstract View getView(int row, int column, View convertView, ViewGroup parent);

	/** Width of a column in pixels. */
	public abstract int getWidth(int column);

	/** Height of a row in pixels. */
	public abstract float getHeight(int row);

	public abstract int getItemViewType(int row, int column);

	public abstract int getViewTypeCount();
}
