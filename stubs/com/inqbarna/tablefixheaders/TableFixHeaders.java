/*
 * Stand-in for the TableFixHeaders library's view (the library is not served here): a small table
 * whose header row (row -1) and first column (column -1) stay in place while the body scrolls
 * under them. It builds every cell when the adapter is set, which suits small tables.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

public class TableFixHeaders extends ViewGroup {

	private BaseTableAdapter adapter;
	private View[][] cells = new View[0][0];
	private int[] widths = new int[0];
	private int[] heights = new int[0];
	private int scrollX;
	private int scrollY;
	private float lastX;
	private float lastY;
	private boolean dragging;
	private final int touchSlop;

	public TableFixHeaders(Context context) {
		this(context, null);
	}

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public BaseTableAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Builds the cells of the adapter, replacing those of the previous one.
	 */
	public void setAdapter(BaseTableAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		scrollX = 0;
		scrollY = 0;
		int rows = adapter.getRowCount() + 1;
		int columns = adapter.getColumnCount() + 1;
		cells = new View[rows][columns];
		widths = new int[columns];
		heights = new int[rows];
		for (int c = 0; c < columns; c++) {
			widths[c] = adapter.getWidth(c - 1);
		}
		for (int r = 0; r < rows; r++) {
			heights[r] = Math.round(adapter.getHeight(r - 1));
		}
		// Added body first, then the first column, the header row and the corner, so that the
		// fixed cells are drawn over the body as it scrolls under them.
		for (int r = 1; r < rows; r++) {
			for (int c = 1; c < columns; c++) {
				addCell(r, c);
			}
		}
		for (int r = 1; r < rows; r++) {
			addCell(r, 0);
		}
		for (int c = 1; c < columns; c++) {
			addCell(0, c);
		}
		addCell(0, 0);
		requestLayout();
	}

	private void addCell(int r, int c) {
		View view = adapter.getView(r - 1, c - 1, null, this);
		cells[r][c] = view;
		addView(view, new LayoutParams(widths[c], heights[r]));
	}

	/** The view of a cell; row and column start at -1, as in the adapter. */
	public View getCell(int row, int column) {
		return cells[row + 1][column + 1];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				cells[r][c].measure(MeasureSpec.makeMeasureSpec(widths[c], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(heights[r], MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(resolveSize(sum(widths, widths.length), widthMeasureSpec),
				resolveSize(sum(heights, heights.length), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		clampScroll();
		for (int row = 0; row < cells.length; row++) {
			int top = sum(heights, row) - (row == 0 ? 0 : scrollY);
			for (int c = 0; c < cells[row].length; c++) {
				int left = sum(widths, c) - (c == 0 ? 0 : scrollX);
				cells[row][c].layout(left, top, left + widths[c], top + heights[row]);
			}
		}
	}

	private static int sum(int[] sizes, int count) {
		int total = 0;
		for (int i = 0; i < count; i++) {
			total += sizes[i];
		}
		return total;
	}

	private void clampScroll() {
		scrollX = Math.max(0, Math.min(scrollX, sum(widths, widths.length) - getWidth()));
		scrollY = Math.max(0, Math.min(scrollY, sum(heights, heights.length) - getHeight()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				dragging = Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				scrollX += Math.round(lastX - event.getX());
				scrollY += Math.round(lastY - event.getY());
				lastX = event.getX();
				lastY = event.getY();
				requestLayout();
				return true;
		}
		return super.onTouchEvent(event);
	}
}
