/*
 * Lays out one child per adapter item in a grid that scrolls horizontally. getCellSize and getRows
 * derive the square cell and the row count from the measured height, and onLayout puts item i in
 * column i / rows and row i % rows. A gesture detector turns drags, flings and taps into scrolling
 * and item clicks. The adapter observer rebuilds every child and resets the scroll on each data
 * change.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Grid that scrolls sideways: as many rows of {@link #setRowHeight(int)} as fit its height, filled
 * column by column, each cell as wide as it is high. It takes every touch itself; a tap on a cell
 * is an item click.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mRowHeight;
	private final OverScroller mScroller;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling; returning true lets the detector report the
				// rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which scrolls right; the
				// result is clamped to 0..getMaxScrollX().
				scrollTo(Math.max(0, Math.min(getMaxScrollX(), getScrollX() + (int) distanceX)), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because the content moves opposite to the scroll;
				// computeScroll then steps the fling each frame.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Converts the tap to content coordinates; a child's index equals its adapter
				// position because fillViews adds item i at index i.
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY() + getScrollY();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						return performItemClick(child, i, mAdapter.getItemId(i));
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Unregistering keeps the old adapter from refilling this view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillViews();
	}

	/**
	 * Height of a row in pixels; 0 (the default) makes one row as high as the view.
	 */
	public void setRowHeight(int rowHeight) {
		mRowHeight = rowHeight;
		requestLayout();
	}

	private void fillViews() {
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// A fresh view is built for every item with no reuse.
			View child = mAdapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			addViewInLayout(child, i, params != null ? params
					: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
		}
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	private int getCellSize() {
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		// Example: an inner height of 300 with a row height of 120 gives a cell of 120 and two
		// rows, leaving 60 px unused; a row height of 0 or 400 gives one row of 300. The cell is
		// never below 1, so getRows cannot divide by zero.
		return mRowHeight > 0 && mRowHeight < height ? mRowHeight : Math.max(height, 1);
	}

	private int getRows() {
		return Math.max(1, (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / getCellSize());
	}

	private int getMaxScrollX() {
		// Rounds up: 7 children in 3 rows need 3 columns; with a cell of 100 and no padding, a
		// view 250 px wide can scroll 50.
		int columns = (getChildCount() + getRows() - 1) / getRows();
		int content = columns * getCellSize() + getPaddingLeft() + getPaddingRight();
		return Math.max(0, content - getWidth());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// When the height is unlimited, the view is one row tall.
			height = mRowHeight + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		int cell = MeasureSpec.makeMeasureSpec(getCellSize(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cell, cell);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cell = getCellSize();
		int rows = getRows();
		for (int i = 0; i < getChildCount(); i++) {
			int left = getPaddingLeft() + (i / rows) * cell;
			int top = getPaddingTop() + (i % rows) * cell;
			getChildAt(i).layout(left, top, left + cell, top + cell);
		}
		// Pulls the scroll back when the content has shrunk, for example after the item count
		// falls.
		if (getScrollX() > getMaxScrollX()) {
			scrollTo(getMaxScrollX(), 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		// Every event is consumed here, so children never receive touches.
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}
}
