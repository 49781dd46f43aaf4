/*
 * Static helpers for the app's views and media. Images are downloaded from a URL on a new thread
 * per call and applied to a view through the activity's UI thread, either as ImageView content or
 * as the background. Other helpers decode a contact photo, parse RSS-style dates, test the network
 * state and derive YouTube stream and thumbnail addresses from a video URL, getVideoStream
 * fetching the feed through FileManager and reading it with GDataParser.
 */
package com.galvaza.carriere2013.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galvaza.carriere2013.dao.FileManager;
import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.parsers.GDataParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Tools {

	// =========================================================================
	// CONSTANTS
	// =========================================================================

	private static final String RSS_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

	public final static String DEVICE_ANDROID = "?device=android";

	// =========================================================================
	// METHODS FOR IMAGES
	// =========================================================================

	public static void getImage(Activity activity, ImageView imageView, String url) {
		// The view is cast to ImageView on the UI thread, so this suits image views only.
		setImage(activity, imageView, url, false);
	}

	public static void setImageBackground(Activity activity, View v, String uri) {
		// Any View works here, since only setBackgroundDrawable is called on it.
		setImage(activity, v, uri, true);
	}

	/**
	 * Call URL to download image and associate it to the view
	 * 
	 * @param url
	 *            : image url
	 * @param view
	 *            : view you want to change (imageview...)
	 * @param setBackground
	 *            : true or false to set the drawable to background or view
	 */
	private static void setImage(final Activity activity, final View view, final String url, final boolean setBackground) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					InputStream in = (InputStream) new URL(url).getContent();
					// createFromStream yields null for undecodable data; the null check on the UI
					// thread then leaves the view unchanged.
					final Drawable d = Drawable.createFromStream(in, "src name");
					in.close();
					if (activity != null) {
						// Views may only be changed on the UI thread; with a null activity the
						// image is downloaded and dropped.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (view != null && d != null) {
									if (setBackground) {
										view.setBackgroundDrawable(d);
									} else {
										((ImageView) view).setImageDrawable(d);
									}
								}
							}
						});
					}
				} catch (IOException e) {
					// Only IOException is caught here; other exceptions end the worker thread.
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	public static Bitmap openContactPhotoInputStream(Context ctx, Uri contactUri) {
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactUri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			// Runs whether decoding succeeds or throws, ignoring errors on close.
			IOUtils.closeQuietly(in);
		}
	}

	// =========================================================================
	// OTHERS
	// =========================================================================

	public static Calendar parseDate(String dateStr) {
		// Locale.US keeps English day and month names parseable on any device locale.
		SimpleDateFormat dFormat = new SimpleDateFormat(RSS_DATE_FORMAT, Locale.US);
		Calendar cal = Calendar.getInstance();
		try {
			Date d = dFormat.parse(dateStr);
			cal.setTime(d);
		} catch (Exception e) {
			Log.d("Tools", e.getMessage());
		}
		// If parsing fails the calendar still holds the current time.
		return cal;
	}

	public static boolean isConnected(Context ctx) {
		boolean connected = false;
		try {
			// Any exception here, such as a missing network-state permission, leaves the result
			// false.
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				connected = ni.isConnected();
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		return connected;
	}

	/**
	 * Returns the last path segment of the url, without its query string.
	 */
	public static String getVideoId(String url) {
		// For a URL ending in /v/abc123?t=10 the segment is abc123?t=10, cut at the last '?' to
		// abc123; with no '/' the whole string is used.
		int index = url.lastIndexOf('/');
		String segment = url.substring(index + 1, url.length());
		if (segment.contains("?")) {
			index = segment.lastIndexOf('?');
			segment = segment.substring(0, index);
		}
		return segment;
	}

	public static String getVideoStream(String id) {
		String fileContent = FileManager.getFile("http://gdata.youtube.com/feeds/mobile/videos/" + id);
		GDataParser parser = new GDataParser();
		// Yields an empty string when the feed has no video/3gpp media content.
		return parser.getVideoUrl(fileContent);
	}

	public static String getVideoScreen(Key k) {
		String videoId = Tools.getVideoId(k.getActionParam());
		// The id comes from the key's actionParam, so that parameter must hold a video URL for the
		// thumbnail address to be valid.
		return "http://img.youtube.com/vi/" + videoId + "/0.jpg";
	}
}
