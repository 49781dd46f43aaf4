/*
 * Builds the list of sectors at startup. On the first run it deletes the app's folder on external
 * storage. When that folder or its sectors.plist is missing, it copies the bundled assets there.
 * It then parses the plist and fills each sector from its stored grammar or from a newer
 * downloaded one. init drives the whole sequence and must run first, because it sets the context
 * field that the other instance methods use; every grammar file read or write and every key image
 * download is first checked by isInGrammarsDir.
 */
package com.galvaza.carriere2013.dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ProgressBar;

import com.galvaza.carriere2013.R;
import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.parsers.GrammarParser;
import com.galvaza.carriere2013.parsers.SectorsParser;
import com.galvaza.carriere2013.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class SectorLoader {
	/**
	 * Each sector's xid is appended to this base to form the address of its grammar download.
	 */
	private static final String GRAMMAR_URL = "http://www.grammars.example/api/create_xml/";

	public static final String PREF_NAME = "FIRST_EXEC";
	/**
	 * The stored boolean defaults to true when the key is absent, so only a run before the first
	 * setPref reads true.
	 */
	private static final String FIRST_EXEC_PREF = "FIRST_EXEC_PREF_E";

	Activity context;
	/**
	 * Created on the UI thread inside init and handed to the grammar copy; only set when assets
	 * have to be copied.
	 */
	ProgressDialog dialog;

	List<Sector> sectors;

	/**
	 * Returns null when the plist cannot be parsed; otherwise returns the parsed list, whose
	 * sectors readSectors has updated in place. The order matters: first-run wipe, flag clear,
	 * asset copy, then reading.
	 */
	public List<Sector> init(Activity ctx, ProgressBar bar) {
		context = ctx;
		// The first-run check must come before setPref, which clears the flag; in the other order
		// the wipe would never happen.
		if (isFirstExecution()) {
			FileManager.deleteRecursive(new File(Environment
					.getExternalStorageDirectory() + "/Carriere/"));
		}

		setPref();

		// After a first-run wipe, both the folder and the plist are gone, so on that run the
		// assets are always copied.
		if (!checkStorage()) {
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = new ProgressDialog(context);
					dialog.setMessage(ctx.getString(R.string.stay_connected));
					dialog.setCancelable(false);
				}
			});
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			copyAssets();
		}

		NewsReader.getInstance().retrieveNews(ctx);

		sectors = readBasicSectors(ctx);
		// The return value of readSectors is not needed, since it changes the sectors in this same
		// list.
		if (sectors != null)
			readSectors(context, sectors);

		return sectors;
	}

	private void setPref() {
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FIRST_EXEC_PREF, false);

		editor.commit();
	}

	private boolean isFirstExecution() {
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(FIRST_EXEC_PREF, true);
	}

	private void copyAssets() {
		FileManager.copyFileOrDir(context, "sectors.plist", false, null);
		FileManager.copyFileOrDir(context, ".grammars", true, dialog);
	}

	private boolean checkStorage() {
		File grammars = new File(Environment.getExternalStorageDirectory()
				+ "/Carriere");
		File plist = new File(Environment.getExternalStorageDirectory()
				+ "/Carriere/sectors.plist");

		return grammars.isDirectory() && plist.exists();
	}

	/**
	 * Any I/O, SAX or parser-configuration failure gives null, which makes init skip grammar
	 * loading and return null.
	 */
	private List<Sector> readBasicSectors(Context ctx) {
		try {
			File inputFile = new File(
					Environment.getExternalStorageDirectory()
							+ "/Carriere/sectors.plist");
			InputStream in = new FileInputStream(inputFile);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// The file lives on shared storage, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			SectorsParser handler = new SectorsParser();

			try {
				parser.parse(in, handler);
			} finally {
				in.close();
			}

			return handler.getSectors();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Both the stored grammar and the server grammar are read for every sector. The downloaded one
	 * wins only when its lastKeyUpdate is strictly greater. For example, local 100 and server 120
	 * means the server data is copied, its images are fetched and the file is rewritten. Local 100
	 * and server 100 keeps the local data without refetching images. With neither, the sector
	 * keeps only what the plist gave it.
	 */
	private List<Sector> readSectors(Context ctx, List<Sector> list) {
		for (Sector s : list) {
			Sector localSector = readLocalGrammar(s.getXid());
			Sector newSector = downloadGrammar(s.getXid());

			if (localSector != null) {
				s.from(localSector);
				// Update!
				if (newSector != null
						&& newSector.getLastKeyUpdate() > localSector
								.getLastKeyUpdate()) {
					s.from(newSector);
					readKeys(s);
					writeSector(newSector);
				}
			} else if (newSector != null) {
				s.from(newSector);
				readKeys(s);
				writeSector(newSector);
			}
		}
		return list;
	}

	/**
	 * Each key image is saved as the key id plus the extension taken from its image address,
	 * inside the folder named after the sector xid. localImage is set only when the path passes
	 * the folder check and the download succeeds.
	 */
	private void readKeys(Sector s) {
		String dir = Environment.getExternalStorageDirectory()
				+ "/Carriere/.grammars/";
		dir += s.getXid() + "/";

		if (s.getKeys() != null) {
			for (Key k : s.getKeys()) {
				String filename = dir + k.getId()
						+ FileManager.getFilenameExtension(k.getImage());
				File out = new File(filename);
				// The folder check runs first, so a path that escapes the grammars folder is never
				// downloaded to.
				if (isInGrammarsDir(out)
						&& FileManager.downloadFile(out, k.getImage())) {
					k.setLocalImage(filename);
				}

				// YouTube keys get a stream link resolved whether or not their image was saved.
				if (k.isYoutubeVideo()) {
					getStreamLink(k);
				}
			}
		}
	}

	private void getStreamLink(Key k) {
		String id = Tools.getVideoId(k.getActionParam());
		k.setStream(Tools.getVideoStream(id));
	}

	/**
	 * Reads .grammars/xid/xid. Any exception, a missing file or a path outside the grammars folder
	 * yields null, which readSectors treats as "no local copy".
	 */
	private Sector readLocalGrammar(String xid) {
		Sector sector = null;
		try {
			String filename = Environment.getExternalStorageDirectory()
					+ "/Carriere/.grammars/";
			filename += xid + "/" + xid;
			File inputFile = new File(filename);
			if (!isInGrammarsDir(inputFile)) {
				return null;
			}
			InputStream in = new FileInputStream(inputFile);

			GrammarParser handler = new GrammarParser();

			try {
				sector = handler.tryParse(IOUtils.toString(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sector;
	}

	/**
	 * Returns null on a malformed address or any network error; otherwise returns whatever
	 * tryParse gives for the response body.
	 */
	private Sector downloadGrammar(String xid) {
		try {
			URL serverAddress = new URL(GRAMMAR_URL + xid);

			URLConnection connection = serverAddress.openConnection();
			connection.connect();

			GrammarParser handler = new GrammarParser();

			InputStream in = connection.getInputStream();
			try {
				return handler.tryParse(IOUtils.toString(in));
			} finally {
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Any old file at .grammars/xid/xid is removed and its parent folders are created before the
	 * sector is serialized there.
	 */
	private void writeSector(Sector s) {
		String filename = Environment.getExternalStorageDirectory()
				+ "/Carriere/.grammars/";
		filename += s.getXid() + "/" + s.getXid();
		File file = new File(filename);

		if (!isInGrammarsDir(file)) {
			return;
		}

		if (file.exists()) {
			file.delete();
		}

		file.getParentFile().mkdirs();
		FileOutputStream os;
		try {
			file.createNewFile();
			os = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(os);
			s.toXml(writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The canonical form resolves ".." segments. For example, an xid of "../x" makes
	 * .grammars/../x/../x resolve to Carriere/x, which fails the prefix test. The trailing
	 * separator stops a sibling such as ".grammarsX" from matching.
	 */
	private static boolean isInGrammarsDir(File file) {
		try {
			String base = new File(Environment.getExternalStorageDirectory()
					+ "/Carriere/.grammars").getCanonicalPath()
					+ File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
