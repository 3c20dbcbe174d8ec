/*
 * Draws one dot for each page of the ViewPager given to setViewPager and fills the dot of the page
 * last selected. The page count is read from the adapter on every draw, and onPageSelected records
 * the new page and redraws.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one a page, the current page's filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is four density-independent pixels; at density 2 it is 8 px, and dots are 24
		// px apart.
		radius = 4 * getResources().getDisplayMetrics().density;
		pagePaint.setColor(Color.LTGRAY);
		currentPaint.setColor(Color.DKGRAY);
	}

	/**
	 * The pager must already have its adapter.
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is just tall enough for one dot plus vertical padding.
		int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no pager or no adapter, the count is 0 and nothing is drawn.
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		float gap = 3 * radius;
		// Centres the row: a width of 200 px with three dots and a gap of 24 gives x = (200 - 48)
		// / 2 = 76, so the dots sit at 76, 100 and 124.
		float x = (getWidth() - (count - 1) * gap) / 2;
		float y = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * gap, y, radius, i == currentPage ? currentPaint : pagePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
