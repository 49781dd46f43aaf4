/*
 * Keeps the default display's pixel width and height and the app's display metrics in static
 * fields, so any class can read the screen size, its middle or smaller side, and convert dip to
 * pixels. Nothing is filled until init runs, directly or through the constructor; until then sizes
 * read 0 and metrics is null.
 */
package com.galvaza.carriere2013.controller;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class PointController {
	private static int screen_width;
	private static int screen_height;
	private static DisplayMetrics metrics;
	
	public PointController(Context ctx) {
		PointController.init(ctx);
	}
	
	public static void init(final Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    
	    metrics = ctx.getResources().getDisplayMetrics();
		
		screen_width = display.getWidth();
		screen_height = display.getHeight();
	}
	
	public static int getMiddleX() {
		return (screen_width / 2);
	}
	
	public static int dipToPixels(int dipValue) {
		// The cast truncates, so a result of 1.5 px comes back as 1.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
	
	public static int getScreenWidth() {
		return screen_width;
	}

	public static int getScreenHeight() {
		return screen_height;
	}	
	
	public static int getMinDimension() {
		return screen_width < screen_height ? screen_width : screen_height;
	}
}
