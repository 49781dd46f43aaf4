/*
 * Robolectric tests of HomeActivity after TestApp.offline and TestApp.launch. They cover the
 * first-run help dialog, the toolbar drawer and its sector tiles, the buttons that open sectors
 * and news, and touches on the background map. Each action is checked through what it leaves
 * behind: the latest dialog from ShadowDialog, the next intent from the activity's shadow, and
 * SectorActivity's static sector.
 */
package com.galvaza.carriere2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvaza.carriere2013.activities.HelpDialog;
import com.galvaza.carriere2013.activities.HomeActivity;
import com.galvaza.carriere2013.activities.NewsActivity;
import com.galvaza.carriere2013.activities.SectorActivity;
import com.galvaza.carriere2013.activities.SectorOverlay;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.utils.views.SlidingDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private HomeActivity home;

	@Before
	public void launch() throws Exception {
		TestApp.offline();
		home = TestApp.launch();
	}

	private Intent started() {
		// Each call takes the intent off the shadow's queue, so a second call sees the next one,
		// or null when none was started.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void helpShowsOnTheFirstRunOnlyAndFromItsButton() {
		Dialog help = ShadowDialog.getLatestDialog();
		// The launch in setup showed help, so the latest dialog is a showing HelpDialog.
		assertTrue(help instanceof HelpDialog && help.isShowing());
		help.findViewById(R.id.helpview).performClick();
		assertFalse(help.isShowing());

		// A second HomeActivity must not show help again, so the latest dialog is still the first
		// one.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertSame(help, ShadowDialog.getLatestDialog());

		home.findViewById(R.id.help).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void drawerItemOpensItsSectorAndReopensWhenTheSectorAsks() {
		SlidingDrawer drawer = (SlidingDrawer) home.findViewById(R.id.slidingDrawer);
		home.findViewById(R.id.sector).performClick();
		assertTrue(drawer.isOpened());

		Gallery gallery = (Gallery) home.findViewById(R.id.toolbar_content);
		// Tile 5 is expected to open sectors index 2, so gallery positions don't follow the list's
		// indices one for one.
		gallery.performItemClick(null, 5, 5);
		Intent intent = started();
		assertEquals(SectorActivity.class.getName(), intent.getComponent().getClassName());
		assertSame(HomeActivity.sectors.get(2), SectorActivity.sector);
		assertFalse(drawer.isOpened());

		// A RESULT_OPEN_DRAWER result from the sector screen is expected to reopen the drawer.
		shadowOf(home).receiveResult(intent, SectorActivity.RESULT_OPEN_DRAWER, null);
		assertTrue(drawer.isOpened());

		// A recycled tile of a sector without an icon shows none.
		HomeActivity.sectors.get(1).setIconId(0);
		// The tile built for position 0 is reused as convertView for position 1, and its old
		// drawable is expected to be cleared rather than kept.
		View tile = gallery.getAdapter().getView(0, null, gallery);
		assertNotNull(((ImageView) tile.findViewById(R.id.image)).getDrawable());
		tile = gallery.getAdapter().getView(1, tile, gallery);
		assertNull(((ImageView) tile.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void buttonsOpenWhatTheyName() {
		home.findViewById(R.id.box).performClick();
		assertEquals(SectorActivity.class.getName(), started().getComponent().getClassName());
		assertSame(HomeActivity.sectors.get(0), SectorActivity.sector);

		// Offline: no unread news, and an empty news list.
		assertEquals(View.GONE, home.findViewById(R.id.news_badge).getVisibility());
		home.findViewById(R.id.news).performClick();
		Intent news = started();
		assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
		NewsActivity list = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
		// The news screen still builds, and it shows zero rows.
		assertEquals(0, ((ListView) list.findViewById(R.id.newsList)).getAdapter().getCount());

		home.findViewById(R.id.summary).performClick();
		assertEquals(started().getComponent().getClassName(), SectorActivity.class.getName());
		// The summary button reuses SectorActivity with a sector titled SOMMAIRE.
		assertEquals("SOMMAIRE", SectorActivity.sector.getTitle());

		home.findViewById(R.id.edito).performClick();
		assertEquals(SectorActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(Sector.getEdito().getName(), SectorActivity.sector.getName());
	}

	private void touchMap(float x, float y) {
		ImageView map = (ImageView) home.findViewById(R.id.background);
		float[] point = {x, y};
		// Maps a point from the map image's own coordinates to view coordinates through the image
		// matrix, so taps can aim at sector positions whatever the scale.
		map.getImageMatrix().mapPoints(point);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
		// Runs the main thread's queued work, so posted reactions to the tap happen before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void touchOnAFlatSectorShowsItsPreviewThatOpensIt() {
		Dialog help = ShadowDialog.getLatestDialog();
		Sector flat = HomeActivity.sectors.get(1);
		// A point 5 px right of and above the sector's position, in image coordinates, is expected
		// to still hit it.
		touchMap(flat.getPositionX() + 5, flat.getPositionY() - 5);

		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay instanceof SectorOverlay && overlay.isShowing());
		assertEquals(flat.getTitle(), ((TextView) overlay.findViewById(R.id.title)).getText().toString());
		// The preview is showing, but nothing starts until it is tapped.
		assertNull(started());

		overlay.findViewById(R.id.popup).performClick();
		assertFalse(overlay.isShowing());
		assertEquals(SectorActivity.class.getName(), started().getComponent().getClassName());
		assertSame(flat, SectorActivity.sector);
	}

	@Test
	public void touchOnAToolboxOpensItAtOnceAndFarFromSectorsDoesNothing() {
		Dialog help = ShadowDialog.getLatestDialog();
		// This point, in image coordinates, is expected to be far from every sector: no new dialog
		// and no activity.
		touchMap(1000, 100);
		assertSame(help, ShadowDialog.getLatestDialog());
		assertNull(started());

		Sector toolbox = HomeActivity.sectors.get(0);
		// A toolbox skips the preview and starts its screen at once, so the latest dialog is still
		// the help.
		touchMap(toolbox.getPositionX(), toolbox.getPositionY());
		assertSame(help, ShadowDialog.getLatestDialog());
		assertEquals(SectorActivity.class.getName(), started().getComponent().getClassName());
		assertSame(toolbox, SectorActivity.sector);
	}
}
