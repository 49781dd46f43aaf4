/*
 * Runs the app's network jobs against StandInServer and checks what they store under
 * Carriere/.grammars and show on screen: a newer grammar with its key images and YouTube stream,
 * sector ads and their pages, asset pages that replace key URLs, and news whose read state is kept
 * across launches. Each test writes its answers first, each under content/<host>/<path> through
 * put, because the jobs start as soon as TestApp.launch runs Splashscreen. Results written by
 * background threads are awaited with TestApp.waitFor or by polling the main looper. A second Home
 * built within a test reruns the jobs against answers changed in between.
 */
package com.galvaza.carriere2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvaza.carriere2013.activities.AdActivity;
import com.galvaza.carriere2013.activities.DetailActivity;
import com.galvaza.carriere2013.activities.HomeActivity;
import com.galvaza.carriere2013.activities.NewsActivity;
import com.galvaza.carriere2013.activities.SectorActivity;
import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.utils.views.HorizontalPager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servers.StandInServer;

/** The network jobs, from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private static final String APP = "www.app-server.example/";

	/**
	 * A new, empty content root for each test, removed afterwards, so answers from one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder content = new TemporaryFolder();
	private StandInServer server;
	/**
	 * Per-sector folders named by grammar id: <id>/<id> holds the grammar, with Ads, web and
	 * assets.json beside it.
	 */
	private final File grammars = new File(Environment.getExternalStorageDirectory(), "Carriere/.grammars");

	@Before
	public void startServer() throws Exception {
		// Starting also points the JVM's HTTP proxy at the server, so it must come before any
		// launch.
		server = new StandInServer(content.getRoot()).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void put(String hostPath, byte[] body) throws Exception {
		File file = new File(content.getRoot(), hostPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
	}

	private void put(String hostPath, String body) throws Exception {
		put(hostPath, body.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A real 4x4 PNG from desktop ImageIO, so that image decoding in the app gets valid bytes.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * A grammar whose lastkeyupdated decides, in the test below, whether it replaces the stored
	 * one.
	 */
	private static String grammar(String xid, long updated, String keys) {
		return "<grammar lastkeyupdated=\"" + updated + "\" id=\"" + xid + "\" title=\"NOUVEAU\">" + keys + "</grammar>";
	}

	private static String key(int id, String param) {
		return "<key id=\"" + id + "\" label=\"K" + id + "\" actionParam=\"" + param + "\" image=\"http://" + APP
				+ "img/" + id + ".png\" />";
	}

	@Test
	public void newerGrammarReplacesTheBundledOneWithItsImagesAndVideoStream() throws Exception {
		// Six keys, as in the bundled sector 2: the first key's actionParam is a YouTube URL for
		// vid1, and the other five are plain pages.
		StringBuilder keys = new StringBuilder(key(901, "http://www.youtube.com/v/vid1"));
		for (int id = 902; id <= 906; id++) keys.append(key(id, "http://" + APP + "p/" + id));
		put("www.grammars.example/api/create_xml/2", grammar("2", 1356700001, keys.toString()));
		// Grammar 3, with lastkeyupdated 1, is older than the bundled one, so it must be ignored:
		// the sector keeps BANQUES and gets no key 999.
		put("www.grammars.example/api/create_xml/3", grammar("3", 1, key(999, "http://x")));
		for (int id = 901; id <= 906; id++) put(APP + "img/" + id + ".png", png());
		// Two media entries; the one kept as the key's stream is the 3GPP rtsp URL, not the mp4.
		put("gdata.youtube.com/feeds/mobile/videos/vid1", "<feed><entry>"
				+ "<media:content type=\"video/mp4\" url=\"http://v/mp4\"/>"
				+ "<media:content type=\"video/3GPP\" url=\"rtsp://v/vid1.3gp\"/></entry></feed>");
		// The thumbnail is served as PNG bytes under a .jpg name.
		put("img.youtube.com/vi/vid1/0.jpg", png());

		TestApp.launch();

		// Index 1 is grammar 2, the bundled AÉRONAUTIQUE sector, now titled from the new grammar.
		Sector updated = HomeActivity.sectors.get(1);
		assertEquals("NOUVEAU", updated.getTitle());
		Key video = updated.getKeys().get(0);
		File image = new File(grammars, "2/901.png");
		assertTrue(image.isFile());
		assertEquals(image.getPath(), video.getLocalImage());
		assertEquals("rtsp://v/vid1.3gp", video.getStream());
		// The grammar written back keeps the new timestamp and the resolved stream.
		String written = TestApp.read(new File(grammars, "2/2"));
		assertTrue(written, written.contains("lastkeyupdated=\"1356700001\""));
		assertTrue(written.contains("rtsp://v/vid1.3gp"));
		assertEquals("K902", HomeActivity.sectors.get(1).getKeys().get(1).getLabel());
		assertEquals("BANQUES", HomeActivity.sectors.get(2).getTitle());
		assertFalse(TestApp.read(new File(grammars, "3/3")).contains("999"));

		// DetailActivity reads the sector and the page from these statics, so it opens on key 901.
		SectorActivity.sector = updated;
		DetailActivity.initialPosition = 0;
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
		View page = ((HorizontalPager) detail.findViewById(R.id.pager)).getChildAt(0);
		ImageView thumbnail = (ImageView) page.findViewById(R.id.videoPlayer);
		// Up to 300 polls of 50 ms, 15 s in all; idling the looper runs the posts that set the
		// thumbnail once it has loaded.
		for (int i = 0; i < 300 && thumbnail.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(thumbnail.getDrawable());
		// Tapping the thumbnail plays the key's actionParam URL, not the rtsp stream.
		thumbnail.performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://www.youtube.com/v/vid1", play.getDataString());
	}

	private static String ad(String id, long updated) {
		// An ad as the ads list gives it; the server keeps only the ads whose updated is above the
		// query value.
		return "{\"id\":\"" + id + "\",\"updated\":" + updated + ",\"splash\":\"http://" + APP + "ads/" + id
				+ "/splash.png\",\"thumbnail\":\"http://" + APP + "ads/" + id + "/thumb.png\"}";
	}

	@Test
	public void adsAreStoredShownInTheBannerAndOpenTheirPages() throws Exception {
		// get-ads/2 lists sector 2's ads, and get-ad-assets/a1 gives that ad's pages, each naming
		// a css file to fetch.
		put(APP + "api/get-ads/2", "[" + ad("a1", 100) + "]");
		put(APP + "ads/a1/splash.png", png());
		put(APP + "ads/a1/thumb.png", png());
		put(APP + "ads/a1/style.css", "p{}");
		String page = "{\"title\":\"Page %d\",\"html\":\"<p>%d</p>\",\"name\":\"p%d.html\",\"updated\":1,"
				+ "\"assets\":[{\"type\":\"css\",\"url\":\"http://" + APP + "ads/a1/style.css\"}]}";
		put(APP + "api/get-ad-assets/a1", "[" + String.format(page, 1, 1, 1) + "," + String.format(page, 2, 2, 2) + "]");

		TestApp.launch();
		File ads = new File(grammars, "2/Ads");
		// The asserts that follow rely on the list and the thumbnail being in place once page 2
		// is; the css gets its own wait.
		TestApp.waitFor(new File(ads, "a1/p2.html"), "<p>2</p>");
		assertTrue(new File(ads, "ads.json").isFile());
		assertTrue(new File(ads, "a1/thumb.png").isFile());
		TestApp.waitFor(new File(ads, "a1/style.css"), "p{}");

		SectorActivity.sector = HomeActivity.sectors.get(1);
		SectorActivity screen = Robolectric.buildActivity(SectorActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_banner).getVisibility());
		View banner = screen.findViewById(R.id.ad1);
		// The one stored ad fills the first banner slot, and the second slot stays hidden.
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ad2).getVisibility());
		banner.performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), open.getComponent().getClassName());

		AdActivity adScreen = Robolectric.buildActivity(AdActivity.class, open).setup().get();
		// The ad opens on its splash, and the next button is labelled with the following page's
		// title.
		assertEquals(View.VISIBLE, adScreen.findViewById(R.id.splash_container).getVisibility());
		TextView title = (TextView) adScreen.findViewById(R.id.title);
		assertEquals("Page 1", title.getText().toString());
		assertEquals("Page 2", ((TextView) adScreen.findViewById(R.id.next)).getText().toString());
		adScreen.findViewById(R.id.next).performClick();
		assertEquals("Page 2", title.getText().toString());
		adScreen.findViewById(R.id.previous).performClick();
		assertEquals("Page 1", title.getText().toString());

		// A later update fetches only what is newer than the last one.
		new File(ads, "a1/thumb.png").delete();
		// a2 is dated about 28 hours ahead of the clock, so it passes any updated filter the app
		// sends, while a1 stays at 100; because the deleted a1 thumbnail never comes back, the app
		// must have asked only for what is newer than its last update.
		put(APP + "api/get-ads/2", "[" + ad("a1", 100) + "," + ad("a2", System.currentTimeMillis() + 100000000) + "]");
		put(APP + "ads/a2/thumb.png", png());
		// A new Home reruns the update jobs without going through the splash.
		Robolectric.buildActivity(HomeActivity.class).setup();
		TestApp.waitFor(new File(ads, "ads.json"), "a2");
		// Waiting for "PNG" matches the letters of the PNG signature in the file, so the wait ends
		// once the image is written.
		TestApp.waitFor(new File(ads, "a2/thumb.png"), "PNG");
		assertFalse(new File(ads, "a1/thumb.png").exists());
	}

	private static String assets(int key) {
		// An asset page for one key, with a css file under APP web/<key>.css.
		return "{\"key\":" + key + ",\"updated\":1,\"title\":\"Titre " + key + "\",\"html\":\"<p>page " + key
				+ "</p>\",\"assets\":[{\"type\":\"css\",\"url\":\"http://" + APP + "web/" + key + ".css\"}]}";
	}

	@Test
	public void assetPagesAreFetchedAndReplaceTheKeysUrl() throws Exception {
		put(APP + "api/get-assets/3", "[" + assets(301) + "]");
		put(APP + "web/301.css", "a{}");
		// 302's css is already in place for the second round, when its page appears in the list.
		put(APP + "web/302.css", "b{}");

		TestApp.launch();
		// The page goes to 3/web/<key>/index.html, its css is saved beside it by file name, and
		// the list goes to 3/assets.json.
		TestApp.waitFor(new File(grammars, "3/web/301/index.html"), "page 301");
		TestApp.waitFor(new File(grammars, "3/web/301/301.css"), "a{}");
		TestApp.waitFor(new File(grammars, "3/assets.json"), "Titre 301");

		// Index 2 is grammar 3; its first key's page now loads from the stored index.html instead
		// of the key's URL.
		SectorActivity.sector = HomeActivity.sectors.get(2);
		DetailActivity.initialPosition = 0;
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
		View page = ((HorizontalPager) detail.findViewById(R.id.pager)).getChildAt(0);
		assertEquals("file://" + grammars + "/3/web/301/index.html",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		// A second list that adds 302, fetched by a fresh Home.
		put(APP + "api/get-assets/3", "[" + assets(301) + "," + assets(302) + "]");
		Robolectric.buildActivity(HomeActivity.class).setup();
		TestApp.waitFor(new File(grammars, "3/web/302/index.html"), "page 302");
	}

	private static String item(int n) {
		// An RSS item with a title, a link to its article under news/, and a description.
		return "<item><title>Actu " + n + "</title><link>http://" + APP + "news/" + n + ".html</link>"
				+ "<description>Résumé " + n + "</description></item>";
	}

	@Test
	public void newsAreCountedListedAndKeptReadAcrossLaunches() throws Exception {
		// The feed has two items, and only article 1 has a page to fetch.
		put(APP + "news/flux.xml", "<rss><channel><title>Flux</title>" + item(1) + item(2) + "</channel></rss>");
		put(APP + "news/1.html", "<p>Article complet 1</p>");

		HomeActivity home = TestApp.launch();
		TextView badge = (TextView) home.findViewById(R.id.news_badge);
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		ListView list = (ListView) news.findViewById(R.id.newsList);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Actu 1", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// left_marker marks an unread row; after the click, a freshly built row carries
		// left_marker_off.
		assertEquals(R.drawable.left_marker, shadowOf(row.findViewById(R.id.news_container).getBackground())
				.getCreatedFromResId());

		list.performItemClick(row, 0, 0);
		// Opening an item shows it in a dialog and marks it read.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.left_marker_off, shadowOf(row.findViewById(R.id.news_container).getBackground())
				.getCreatedFromResId());

		// The popup reads the article in the background; until then the mail carries the description.
		String body = "";
		// Up to 100 tries of 50 ms; each email click starts a chooser whose EXTRA_INTENT is the
		// mail, and the mail's text switches from the description to the article once the article
		// is fetched.
		for (int i = 0; i < 100 && !body.contains("Article complet 1"); i++) {
			Thread.sleep(50);
			ShadowDialog.getLatestDialog().findViewById(R.id.email).performClick();
			Intent mail = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		}
		assertTrue(body, body.contains("Article complet 1"));

		// A new launch drops the NewsReader singleton, so the count of 1 comes from the read state
		// the app stored, not from memory.
		home = TestApp.launch();
		assertEquals("1", ((TextView) home.findViewById(R.id.news_badge)).getText().toString());
	}
}
