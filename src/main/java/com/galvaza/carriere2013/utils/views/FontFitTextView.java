/*
 * TextView that refits its text size whenever the text or width changes. resizeText starts from
 * the size set at inflation and steps down one pixel at a time until the line fits or 8 pixels is
 * reached.
 */
package com.galvaza.carriere2013.utils.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size shrinks until its text fits its width, never above the size it was
 * given.
 */
public class FontFitTextView extends TextView {

	/**
	 * In pixels, like maxSize; text can still overflow at this size.
	 */
	private static final float MIN_SIZE = 8;

	private final float maxSize;
	private final Paint paint = new Paint();

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getTextSize is in pixels, so the size from the layout becomes the ceiling.
		maxSize = getTextSize();
	}

	/**
	 * Fits the current text to the current width; does nothing before the view has a width.
	 */
	public void resizeText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0) {
			return;
		}
		String text = getText().toString();
		float size = maxSize;
		// A copy of the view's paint keeps its typeface for measuring and leaves the view's own
		// paint untouched.
		paint.set(getPaint());
		paint.setTextSize(size);
		// With maxSize 12 and text that never fits, sizes 11, 10, 9 and 8 are tried, and 8 is set.
		while (size > MIN_SIZE && paint.measureText(text) > width) {
			size--;
			paint.setTextSize(size);
		}
		// COMPLEX_UNIT_PX keeps the pixel value as it is, where the default unit would scale it
		// again.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		resizeText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			resizeText();
		}
	}
}
