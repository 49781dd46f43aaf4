/*
 * Static file helpers over external storage and URLs. copyFileOrDir walks the asset tree
 * recursively through copy and writes each leaf file below the Carriere folder. It posts the
 * dialog's show and dismiss to the main thread, so it can run on a worker thread. The download and
 * read helpers open a URL stream and either save it to a file or return it as UTF-8 text. They log
 * failures and report them as false or null instead of throwing.
 */
package com.galvaza.carriere2013.dao;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvaza.carriere2013.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Files of the app's folder on external storage: bundled assets copied there, downloads and
 * written pages.
 */
public class FileManager {

	private static final String TAG = FileManager.class.getSimpleName();

	/**
	 * Copies the bundled asset file or folder to <external storage>/Carriere/<assetPath>. With
	 * showDialog, the dialog (when there is one) shows during the copy and is dismissed after.
	 */
	public static void copyFileOrDir(Context ctx, String assetPath, boolean showDialog,
			final ProgressDialog dialog) {
		if (showDialog) {
			// Posted rather than run, so it lands on the main thread's queue; both posts go to the
			// same queue, so dismiss is always queued after show.
			onUiThread(new Runnable() {
				public void run() {
					if (dialog != null) dialog.show();
				}
			});
		}
		// One failing asset ends the rest of the walk, since copy throws out of its loop; the
		// failure is only logged.
		try {
			copy(ctx, assetPath);
		} catch (IOException e) {
			Log.e(TAG, "copy of " + assetPath + " failed", e);
		}
		if (showDialog) {
			onUiThread(new Runnable() {
				public void run() {
					if (dialog != null) dialog.dismiss();
				}
			});
		}
	}

	private static void onUiThread(Runnable r) {
		// Each call makes a new Handler on the main looper; post queues r and returns at once.
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * A folder lists its entries; a file lists none. Some hosts list nested paths ("1/1") where a
	 * device lists "1": both name a path below assetPath.
	 */
	private static void copy(Context ctx, String assetPath) throws IOException {
		String[] entries = ctx.getAssets().list(assetPath);
		// An empty listing means a file: for assetPath "a/b.txt" the copy lands at <external
		// storage>/Carriere/a/b.txt.
		if (entries == null || entries.length == 0) {
			InputStream in = ctx.getAssets().open(assetPath);
			File out = new File(Environment.getExternalStorageDirectory() + "/Carriere/" + assetPath);
			FileUtils.copyInputStreamToFile(in, out);
		} else {
			for (String entry : entries) {
				// Recurses with the entry appended, so folder "a" with entry "b" copies "a/b".
				copy(ctx, assetPath + "/" + entry);
			}
		}
	}

	public static void deleteRecursive(File file) {
		// deleteQuietly removes a folder with its contents and swallows every error, so the caller
		// gets no report.
		FileUtils.deleteQuietly(file);
	}

	/**
	 * Saves the body of url to file. Returns false when it can't be fetched or written.
	 */
	public static boolean downloadFile(File file, String url) {
		try {
			// new URL throws on a malformed address and openStream on a failed connection; both
			// reach the catch below and give false.
			FileUtils.copyInputStreamToFile(new URL(url).openStream(), file);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "download of " + url + " failed: " + e);
			return false;
		}
	}

	/**
	 * Saves the body of url into folder, under the url's file name.
	 */
	public static boolean downloadFile(String folder, String url) {
		// The name comes from getFilename, so two urls with the same file name write to one file
		// in folder.
		return downloadFile(new File(folder, getFilename(url)), url);
	}

	public static void writeFile(String filename, String text) {
		try {
			// Failures are only logged; the caller gets no signal that nothing was written.
			FileUtils.writeStringToFile(new File(filename), text, "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "write of " + filename + " failed", e);
		}
	}

	/**
	 * Returns the body of url as text, or null when it can't be read.
	 */
	public static String getFile(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				// Closed in finally, so the stream is released whether toString succeeds or
				// throws.
				in.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "read of " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * The last path segment of url, without its query string.
	 */
	public static String getFilename(String url) {
		return Tools.getVideoId(url);
	}

	/**
	 * The extension of the url's file name with its dot (".jpg"), or "" when it has none.
	 */
	public static String getFilenameExtension(String url) {
		String name = getFilename(url);
		// Only the last dot counts: "a.tar.gz" gives ".gz", and a trailing dot as in "a." gives
		// ".".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}
}
