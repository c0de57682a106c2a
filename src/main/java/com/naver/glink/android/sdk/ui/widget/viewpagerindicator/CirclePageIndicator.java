/*
 * Draws a row of dots, one for each adapter item of an attached ViewPager, with the selected page
 * filled. setViewPager subscribes to page changes and asks for a new measure. onMeasure sizes the
 * row from the count, radius and gap, and onDraw centres the row inside the padding.
 * onPageSelected moves the fill and redraws. With no pager or adapter the count is 0: the width is
 * only the padding and nothing is drawn.
 */
package com.naver.glink.android.sdk.ui.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager; the current page's dot is filled white, the others dimmed.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final float RADIUS_DP = 3.5f;
	private static final float GAP_DP = 7f;

	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float gap;
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = getResources().getDisplayMetrics().density;
		// Converted to pixels: at density 2 the radius is 7 px and the gap is 14 px.
		radius = RADIUS_DP * density;
		gap = GAP_DP * density;
		pagePaint.setColor(0x80FFFFFF);
		fillPaint.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager pager) {
		// Unsubscribing from the previous pager stops it from still moving this indicator's fill.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		viewPager.addOnPageChangeListener(this);
		currentPage = pager.getCurrentItem();
		// The dot count may have changed, so both the size and the drawing are refreshed.
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Example at density 2 with 3 pages: 3*14 + 2*14 = 70 px, plus the horizontal padding. The
		// max(0, ...) keeps an empty pager from getting a negative gap.
		int width = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or smaller limit from the parent win over the wanted size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) return;
		// Same row width as in onMeasure; count is at least 1 here, so the gap count cannot go
		// negative.
		float total = count * 2 * radius + (count - 1) * gap;
		// This left edge centres the row in the space inside the padding. If the view is narrower
		// than the row, it moves left of the padding.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			// Each centre is one diameter plus one gap after the last one: with radius 7 and gap
			// 14, the centres are 28 px apart.
			float cx = left + radius + i * (2 * radius + gap);
			canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : pagePaint);
		}
	}

	/**
	 * Only a settled selection moves the fill; scroll progress does not change the drawing.
	 */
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
