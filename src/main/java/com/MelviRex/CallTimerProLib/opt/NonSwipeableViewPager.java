/*
 * Blocks swiping on the final page: both touch hooks compare the current index with a page count
 * taken in setAdapter, so a later change in the adapter's size is not seen.
 */
package com.MelviRex.CallTimerProLib.opt;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * {@link ViewPager} that ignores swipe gestures while its last page is shown
 */
public class NonSwipeableViewPager extends ViewPager {
	/**
	 * Stays 0 until setAdapter runs; the current index plus one is never 0, so swiping works until
	 * then.
	 */
	private int pageCount;

	public NonSwipeableViewPager(Context context) {
		super(context);
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With 3 pages, item 2 gives 2 + 1 == 3 and the gesture is dropped; items 0 and 1 page
		// normally.
		return (getCurrentItem() + 1 == pageCount) ? false : super
				.onInterceptTouchEvent(event);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return (getCurrentItem() + 1 == pageCount) ? false : super
				.onTouchEvent(event);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		pageCount = adapter.getCount();
	}

}
