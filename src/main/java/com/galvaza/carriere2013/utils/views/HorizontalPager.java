/*
 * ViewGroup that lays its children side by side, each as wide as itself, and shows one by
 * scrolling to position times width. setNbChild comes first, then setOnScreenSwitchListener builds
 * the children. That order is needed before any switch, since setCurrentScreen calls the listener.
 * Swipes past the touch slop and setCurrentScreen tell the listener which screen is left and which
 * is shown. They then scroll, either animated through the Scroller and computeScroll or at once.
 */
package com.galvaza.carriere2013.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Screens side by side, one shown at a time: the listener builds them, hears which one is shown
 * and left, and a horizontal swipe moves to the next or previous one.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		View getView(int position, View convertView);

		void onDisplayView(int position, View view);

		void onExitView(int position, View view);
	}

	private OnScreenSwitchListener listener;
	/**
	 * Read only by setOnScreenSwitchListener, so later changes neither add nor remove children.
	 */
	private int nbChild;
	private int currentScreen;
	private float downX;
	private final int touchSlop;
	private final Scroller scroller;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
	}

	/**
	 * Gives the pager nbChild screens, the shown one being currentScreen.
	 */
	public void setNbChild(int currentScreen, int nbChild) {
		this.currentScreen = currentScreen;
		this.nbChild = nbChild;
	}

	/**
	 * Builds the screens through the listener and shows initialPosition.
	 */
	public void setOnScreenSwitchListener(OnScreenSwitchListener listener, int initialPosition) {
		this.listener = listener;
		// Earlier children are dropped, so a second call rebuilds every screen with a null
		// convertView.
		removeAllViews();
		for (int i = 0; i < nbChild; i++) {
			addView(listener.getView(i, null));
		}
		currentScreen = initialPosition;
		// Before the first layout getWidth is 0, so this scrolls to 0; onLayout scrolls again once
		// the width is known.
		scrollTo(currentScreen * getWidth(), 0);
		listener.onDisplayView(currentScreen, getChildAt(currentScreen));
	}

	public void setCurrentScreen(int position, boolean animate) {
		// Out-of-range positions and the shown one are ignored, so a swipe past the first or last
		// screen does nothing and the listener hears nothing.
		if (position < 0 || position >= getChildCount() || position == currentScreen) {
			return;
		}
		listener.onExitView(currentScreen, getChildAt(currentScreen));
		currentScreen = position;
		// Measured from where the view is now, so a switch during an animation still ends on the
		// target: width 480, scrollX 300 and position 1 give dx 180.
		int dx = position * getWidth() - getScrollX();
		if (animate) {
			// The scroller only computes positions; invalidate leads to a draw, which calls
			// computeScroll to apply them.
			scroller.startScroll(getScrollX(), 0, dx, 0);
			invalidate();
		} else {
			scrollBy(dx, 0);
		}
		listener.onDisplayView(position, getChildAt(position));
	}

	@Override
	public void computeScroll() {
		// True while the animation runs; each frame scrolls to the computed x and asks for another
		// draw until the scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the pager's own size, whatever its layout params ask.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans i times width to (i + 1) times width: with width 480, screen 2 sits
			// from 960 to 1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Skipped while animating, so a layout pass does not jump to the end of the scroll.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Takes the gesture from the children once the finger has moved sideways more than the
			// slop; vertical movement is not checked.
			return Math.abs(ev.getX() - downX) > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Also set here for when no child takes the down event and it reaches this view
			// directly.
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			// A left drag beyond the slop goes to the next screen and a right drag to the previous
			// one: a drag from 200 to 40 (dx -160) moves one screen forward.
			if (dx < -touchSlop) {
				setCurrentScreen(currentScreen + 1, true);
			} else if (dx > touchSlop) {
				setCurrentScreen(currentScreen - 1, true);
			}
		}
		// Always consumed, so the rest of the gesture keeps coming here.
		return true;
	}
}
