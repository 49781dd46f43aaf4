/*
 * Subclass of the platform SlidingDrawer that adds only the inflation constructor, so it behaves
 * exactly like the platform widget.
 */
package com.galvaza.carriere2013.utils.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Home's toolbar drawer: the host's drawer, given its handle and content by the layout.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
