/*
 * Helpers that start the app the way its launcher does and wait for the work its background
 * threads hand back. Robolectric's main looper runs only when idled, so the waits idle it and
 * sleep between polls. offline and StandInServer.start set the same JVM-wide proxy properties, and
 * whichever was set last decides where every request goes.
 */
package com.galvaza.carriere2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvaza.carriere2013.activities.DetailActivity;
import com.galvaza.carriere2013.activities.HomeActivity;
import com.galvaza.carriere2013.activities.SectorActivity;
import com.galvaza.carriere2013.activities.Splashscreen;
import com.galvaza.carriere2013.dao.NewsReader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher does, and waits for what its background threads start.
 */
public final class TestApp {

	/** Points the app's requests at a closed port of this machine: every server is down. */
	public static void offline() {
		// These properties stay set for the rest of the JVM until something changes them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
	}

	/** A new process: the screens' static state and the news read at the last launch are forgotten. */
	public static void newProcess() throws Exception {
		// These statics outlive activities within one JVM, so they are set back to their
		// fresh-process defaults.
		DetailActivity.isChild = false;
		SectorActivity.isInChild = false;
		SectorActivity.inhibitAd = false;
		// Clears the private singleton by reflection so that the next getInstance starts over.
		Field instance = NewsReader.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	public static Intent waitForStart(Activity activity) throws InterruptedException {
		// Up to 600 polls of 50 ms, 30 s in all; getNextStartedActivity removes the intent it
		// returns.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing was started");
	}

	/** Launches Splashscreen and returns the HomeActivity it starts. */
	public static HomeActivity launch() throws Exception {
		newProcess();
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		Intent home = waitForStart(splash);
		// Home gets the splash's intent, extras included.
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Waits for a background thread of the app to write text into file. */
	public static void waitFor(File file, String text) throws Exception {
		// 300 polls of 50 ms, 15 s in all; an empty text waits only for the file to exist.
		for (int i = 0; i < 300; i++) {
			if (file.isFile() && read(file).contains(text)) return;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		throw new AssertionError(file + " never held " + text);
	}
}
