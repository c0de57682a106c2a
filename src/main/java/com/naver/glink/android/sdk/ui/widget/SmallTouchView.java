/*
 * Turns a tap into a small click when the finger never moves past the touch slop from where it
 * went down. Down records the start point and clears the moved flag. Each move checks the distance
 * on each axis on its own. Up fires the listener only if the flag is still clear, and a cancel
 * sets the flag.
 */
package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Turns a touch that stays within the touch slop into a small click. Moves are not intercepted,
 * so a ViewPager or ListView around it still scrolls and then cancels the click.
 */
public class SmallTouchView extends FrameLayout {

	private SmallTouchListener smallClickListener;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean moved;

	public SmallTouchView(Context context) {
		this(context, null);
	}

	public SmallTouchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmallTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The slop is in pixels scaled for this device. Because each axis is checked on its own, a
		// diagonal drag can travel about 1.41 times the slop before it counts as moved.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSmallClickListener(SmallTouchListener listener) {
		this.smallClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				moved = false;
				// Claiming the down event is what makes the later move and up events arrive at
				// this view.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
					moved = true;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!moved && smallClickListener != null) {
					smallClickListener.onSmallClick();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A parent that takes over the gesture sends a cancel; setting the flag means that
				// gesture can never turn into a click.
				moved = true;
				return true;
		}
		return super.onTouchEvent(event);
	}

	public interface SmallTouchListener {
		void onSmallClick();
	}
}
