/*
 * Checks SectorActivity's screens over the bundled offline content: a flat sector's key grid, the
 * toolbox's two-level navigation, the toolbar's drawer result, the edito video and the summary's
 * shortcuts. Every test first runs the whole offline launch, so HomeActivity.sectors holds the
 * bundled sectors. The screen takes its sector from the static SectorActivity.sector, not from an
 * intent. Key clicks pass their choice to DetailActivity through its static fields, so the tests
 * read those fields after each click.
 */
package com.galvaza.carriere2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.carriere2013.activities.DetailActivity;
import com.galvaza.carriere2013.activities.HomeActivity;
import com.galvaza.carriere2013.activities.NewsActivity;
import com.galvaza.carriere2013.activities.SectorActivity;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.utils.views.SlidingDrawer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SectorActivityTest {

	/**
	 * Runs before each test so that each one starts from a fresh launch, with the static flags
	 * reset by TestApp.newProcess.
	 */
	@Before
	public void launch() throws Exception {
		TestApp.offline();
		TestApp.launch();
	}

	/**
	 * setup runs the lifecycle up to resume, so the sector has to be in place before it.
	 */
	private static SectorActivity open(Sector sector) {
		SectorActivity.sector = sector;
		return Robolectric.buildActivity(SectorActivity.class).setup().get();
	}

	/**
	 * Builds a fresh key view for the position, with no view to recycle, and reads its title
	 * without laying out the grid.
	 */
	private static String label(GridView grid, int position) {
		View key = grid.getAdapter().getView(position, null, grid);
		return ((TextView) key.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void flatSectorShowsItsKeysAndOpensTheirDetail() {
		Sector flat = HomeActivity.sectors.get(1);
		SectorActivity screen = open(flat);
		assertEquals(flat.getTitle(), ((TextView) screen.findViewById(R.id.title)).getText().toString());
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("Les recruteurs", label(grid, 2));
		// Offline, no ads were stored, so the banner stays hidden; at the top level there is
		// nothing to go back to.
		assertEquals(View.GONE, screen.findViewById(R.id.back_btn).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ad_banner).getVisibility());

		// The view is null and both position and id are 2; the position reaches DetailActivity
		// through its static initialPosition, not through the intent.
		grid.performItemClick(null, 2, 2);
		assertEquals(DetailActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, DetailActivity.initialPosition);

		screen.findViewById(R.id.close).performClick();
		assertTrue(screen.isFinishing());
	}

	/** Native graphics, where a missing image file decodes to nothing as on a device. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recycledKeyRowOfAKeyWithoutImageShowsNoImage() throws Exception {
		// Only key 0 gets a real 4x4 PNG; key 1 has no image file.
		File png = new File(Environment.getExternalStorageDirectory(), "key.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Sector flat = HomeActivity.sectors.get(1);
		flat.getKeys().get(0).setLocalImage(png.getPath());
		GridView grid = (GridView) open(flat).findViewById(R.id.gridview);

		View row = grid.getAdapter().getView(0, null, grid);
		assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
		// Position 1 reuses position 0's row, so a null drawable shows that the adapter clears the
		// old bitmap instead of leaving key 0's image in place.
		row = grid.getAdapter().getView(1, row, grid);
		assertNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void thirtySixKeySectorOpensAMainKeysChildrenWithABackButton() {
		// The toolbox shows 6 main keys at the top level, though it holds 42 keys in all.
		Sector toolbox = HomeActivity.sectors.get(0);
		SectorActivity main = open(toolbox);
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("L’entretien", label(grid, 2));

		grid.performItemClick(null, 2, 2);
		assertEquals(SectorActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Built without an intent: the child list comes only from the static state that the click
		// above left in SectorActivity.
		SectorActivity children = Robolectric.buildActivity(SectorActivity.class).setup().get();
		GridView childGrid = (GridView) children.findViewById(R.id.gridview);
		assertEquals("L’entretien 1", label(childGrid, 0));
		Button back = (Button) children.findViewById(R.id.back_btn);
		// In a child list the back button shows, labelled with the parent sector's title.
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(toolbox.getTitle(), back.getText().toString());

		// Child position 5 of main key 2: DetailActivity gets both indexes and the isChild flag
		// through its statics.
		childGrid.performItemClick(null, 5, 5);
		assertTrue(DetailActivity.isChild);
		assertEquals(2, DetailActivity.parentIndex);
		assertEquals(5, DetailActivity.initialPosition);

		// Back finishes the child screen and clears the static isInChild flag.
		back.performClick();
		assertTrue(children.isFinishing());
		assertTrue(!SectorActivity.isInChild);
	}

	@Test
	public void toolbarButtonFinishesAskingForTheDrawer() {
		// The toolbar button finishes the screen with result code RESULT_OPEN_DRAWER rather than
		// starting anything.
		SectorActivity screen = open(HomeActivity.sectors.get(2));
		screen.findViewById(R.id.toolbar_btn).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(SectorActivity.RESULT_OPEN_DRAWER, shadowOf(screen).getResultCode());
	}

	@Test
	public void editoVideoPlaysTheCopiedVideoOrOffersAPlayer() {
		SectorActivity edito = open(Sector.getEdito());
		edito.findViewById(R.id.video).performClick();
		Intent play = shadowOf(edito).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file://" + Environment.getExternalStorageDirectory() + "/Carriere/.edito/edito.mpg",
				play.getDataString());

		// With activity checking on, Robolectric makes startActivity fail for an intent that no
		// activity resolves, as on a device without a video player; the screen then shows an alert
		// dialog.
		shadowOf(edito.getApplication()).checkActivities(true);
		edito.findViewById(R.id.video).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void summaryShortcutsOpenWhatTheyName() {
		SectorActivity summary = open(Sector.getSummary());
		summary.findViewById(R.id.btn_shorcut_candidate).performClick();
		assertEquals(SectorActivity.class.getName(),
				shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		// Identity, not equality: the candidate shortcut opens the toolbox object itself, at index
		// 0.
		assertTrue(SectorActivity.sector == HomeActivity.sectors.get(0));

		summary.findViewById(R.id.btn_shorcut_news).performClick();
		assertEquals(NewsActivity.class.getName(),
				shadowOf(summary).getNextStartedActivity().getComponent().getClassName());

		int[] links = {R.id.btn_shorcut_test, R.id.btn_shorcut_resume, R.id.btn_shorcut_partners};
		for (int link : links) {
			summary.findViewById(link).performClick();
			Intent web = shadowOf(summary).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertTrue(web.getDataString().startsWith("http://"));
		}

		summary.findViewById(R.id.btn_shorcut_sectors).performClick();
		Intent sectors = shadowOf(summary).getNextStartedActivity();
		// The sectors shortcut's intent, handed to a new HomeActivity, makes it start with the
		// sliding drawer open.
		Activity home = Robolectric.buildActivity(HomeActivity.class, sectors).setup().get();
		assertTrue(((SlidingDrawer) home.findViewById(R.id.slidingDrawer)).isOpened());
	}
}
