/*
 * Robolectric tests of DetailActivity, opened as a user would. Setup opens the sector screen for
 * index 2 of the home sectors, clicks its first grid tile, and builds the detail from the intent
 * that click produced. The tests check the title and carousel labels through previous, next and a
 * swipe, then the back key against the page's web history. They also cover mail links and the
 * social bar with its share actions.
 */
package com.galvaza.carriere2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.galvaza.carriere2013.activities.DetailActivity;
import com.galvaza.carriere2013.activities.HomeActivity;
import com.galvaza.carriere2013.activities.SectorActivity;
import com.galvaza.carriere2013.activities.ShareDialog;
import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.utils.views.HorizontalPager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	private DetailActivity detail;
	private List<Key> keys;

	/** Opens the detail of the flat sector's first key from its sector screen. */
	@Before
	public void openFirstKey() throws Exception {
		TestApp.offline();
		TestApp.launch();
		// SectorActivity takes its sector from this static field, so it is set before that
		// activity is built.
		SectorActivity.sector = HomeActivity.sectors.get(2);
		keys = SectorActivity.sector.getKeys();
		SectorActivity screen = Robolectric.buildActivity(SectorActivity.class).setup().get();
		((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// Robolectric does not start the next activity by itself, so the recorded intent is taken
		// from the shadow and used to build the detail.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		detail = (DetailActivity) Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/**
	 * Each pager child holds its own WebView, so page(0) is the first key's page.
	 */
	private WebView page(int position) {
		HorizontalPager pager = (HorizontalPager) detail.findViewById(R.id.pager);
		return (WebView) pager.getChildAt(position).findViewById(R.id.webview);
	}

	@Test
	public void showsTheKeysPagesWithCarouselLabels() {
		assertEquals(keys.get(0).getLabel(), text(R.id.title));
		// The labels wrap around: from key 0, previous names the last key, index 5, and next names
		// key 1.
		assertEquals(keys.get(5).getLabel(), text(R.id.previous));
		assertEquals(keys.get(1).getLabel(), text(R.id.next));
		assertEquals(keys.get(0).getActionParam(), shadowOf(page(0)).getLastLoadedUrl());

		// Previous wraps from the first key to the last, and both side labels shift with it.
		detail.findViewById(R.id.previous).performClick();
		assertEquals(keys.get(5).getLabel(), text(R.id.title));
		assertEquals(keys.get(4).getLabel(), text(R.id.previous));
		assertEquals(keys.get(0).getLabel(), text(R.id.next));

		detail.findViewById(R.id.next).performClick();
		assertEquals(keys.get(0).getLabel(), text(R.id.title));

		HorizontalPager pager = (HorizontalPager) detail.findViewById(R.id.pager);
		long now = SystemClock.uptimeMillis();
		// A leftward drag of 160 px in steps, past the touch slop, so the pager intercepts on the
		// moves and goes forward on the up, from key 0 to key 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 100, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 40, 100, 0));
		assertEquals(keys.get(1).getLabel(), text(R.id.title));

		detail.findViewById(R.id.close).performClick();
		// isFinishing turns true once finish has been called.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void backGoesThroughTheWebHistoryThenCloses() {
		WebView page = page(0);
		// With history, back steps the page back once and keeps the activity; without history, the
		// same key finishes it.
		shadowOf(page).setCanGoBack(true);
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertTrue(!detail.isFinishing());

		shadowOf(page).setCanGoBack(false);
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void mailtoLinksOpenMail() {
		WebView page = page(0);
		// The page's own WebViewClient gets a mailto link as if tapped; a chooser wrapping a mail
		// intent with the link's address as first recipient is expected.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:jobs@editions.example");
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("jobs@editions.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void socialBarSlidesInAndOutAndShares() {
		View share = detail.findViewById(R.id.share);
		detail.findViewById(R.id.social).performClick();
		// idleFor runs the main looper's queued work over one second of clock time, so the bar's
		// slide has ended before visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, share.getVisibility());
		detail.findViewById(R.id.social).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, share.getVisibility());

		detail.findViewById(R.id.twitter).performClick();
		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String url = shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl();
		// The share dialog's web view is expected to load a url carrying s=twitter followed by
		// further query parameters.
		assertTrue(url, url.contains("s=twitter&"));

		detail.findViewById(R.id.email).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail subject is expected to start with the share_title string.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(detail.getString(R.string.share_title)));
	}
}
