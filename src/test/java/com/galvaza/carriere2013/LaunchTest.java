/*
 * Drives the app's launch under Robolectric, with the network down or pointed at StandInServer,
 * then checks what reached external storage and HomeActivity's static sector list. Offline,
 * Splashscreen must empty the Carriere folder, copy the bundled sectors, grammars and edito video,
 * and start HomeActivity. SectorLoader must give null for a sector list that does not parse. The
 * proxy settings left by TestApp.offline or StandInServer.start decide where every request goes.
 */
package com.galvaza.carriere2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.galvaza.carriere2013.activities.HomeActivity;
import com.galvaza.carriere2013.activities.Splashscreen;
import com.galvaza.carriere2013.dao.NewsReader;
import com.galvaza.carriere2013.dao.SectorLoader;
import com.galvaza.carriere2013.model.Sector;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchOfflineCopiesTheBundledContentAndOpensHome() throws Exception {
		// With no server reachable, Home can only be filled from the bundled content.
		TestApp.offline();
		File root = new File(Environment.getExternalStorageDirectory(), "Carriere");
		// A leftover file: its absence afterwards shows that the first launch empties the folder
		// before copying.
		File stale = new File(root, "stale");
		stale.getParentFile().mkdirs();
		stale.createNewFile();

		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		// The splash starts Home from a background thread, so this polls the main looper rather
		// than reading the next intent at once.
		Intent next = TestApp.waitForStart(splash);

		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertTrue(!stale.exists());
		assertTrue(new File(root, "sectors.plist").isFile());
		assertTrue(new File(root, ".grammars/1/1").isFile());
		assertTrue(new File(root, ".grammars/3/3").isFile());
		assertTrue(new File(root, ".edito/edito.mpg").isFile());

		// Index 0 is the toolbox with 42 keys and index 1 a flat sector of 6 keys, the layout
		// SectorActivityTest also relies on.
		assertEquals(3, HomeActivity.sectors.size());
		Sector flat = HomeActivity.sectors.get(1);
		assertEquals("AÉRONAUTIQUE", flat.getTitle());
		assertEquals(6, flat.getKeys().size());
		assertEquals(R.drawable.aeronautique, flat.getIconId());
		assertEquals(R.drawable.t_aeronautique, flat.getToolbarIcon());
		assertTrue(HomeActivity.sectors.get(0).isToolbox());
		assertEquals(42, HomeActivity.sectors.get(0).getKeys().size());
	}

	@Test
	public void unreadableSectorListLoadsNoSectors() throws Exception {
		TestApp.offline();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Sets FIRST_EXEC_PREF_E to false so the loader does not take this for a first run and
		// reads the file written below.
		activity.getSharedPreferences(SectorLoader.PREF_NAME, 0).edit()
				.putBoolean("FIRST_EXEC_PREF_E", false).commit();
		File plist = new File(Environment.getExternalStorageDirectory(), "Carriere/sectors.plist");
		plist.getParentFile().mkdirs();
		Files.write(plist.toPath(), "not a plist".getBytes());

		// A plist that does not parse gives null rather than an empty list or an exception.
		assertNull(new SectorLoader().init(activity, null));
	}

	/**
	 * The README's start: the app launched against the stand-in server of stubs/ and its sample
	 * content reaches Home with the sample news, and stores the sample ads and pages.
	 */
	@Test
	public void startWithTheSampleServer() throws Exception {
		// The path is relative to the working directory, so the test must run from the folder that
		// holds stubs/content.
		StandInServer server = new StandInServer(new File("stubs/content")).start();
		try {
			HomeActivity home = TestApp.launch();
			assertEquals("2", ((TextView) home.findViewById(R.id.news_badge)).getText().toString());
			File sector = new File(Environment.getExternalStorageDirectory(), "Carriere/.grammars/2");
			// An empty text only waits for the file to exist, since ads and asset pages are
			// written by background threads after Home opens.
			TestApp.waitFor(new File(sector, "web/201/index.html"), "");
			TestApp.waitFor(new File(sector, "Ads/a1/index.html"), "");
			assertTrue(new File(sector, "Ads/a1/thumb.png").exists());
			System.out.println("Home shows " + HomeActivity.sectors.size() + " sectors and "
					+ NewsReader.getInstance().getUnreadCount() + " unread news");
		} finally {
			// Stopping in finally frees the port even when an assertion fails, but the proxy
			// properties are left pointing at it.
			server.stop();
		}
	}
}
