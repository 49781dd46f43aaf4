/*
 * Keeps one shared SectorManager that loads the sector list through SectorLoader on a new thread
 * and holds the result for later reads. init returns at once; getSectors returns null until a load
 * has finished, and each call to init starts another load that replaces the list.
 */
package com.galvaza.carriere2013.parsers;

import android.app.Activity;
import android.widget.ProgressBar;

import com.galvaza.carriere2013.dao.SectorLoader;
import com.galvaza.carriere2013.model.Sector;

import java.util.List;

public class SectorManager {

	// ==========================================================================
	// INNER INTERFACES
	// ==========================================================================

	public interface SectorListener {
		void OnSectorLoaded(List<Sector> list);
	}

	// ==========================================================================
	// MEMBERS
	// ==========================================================================

	private volatile List<Sector> sectors;
	private static SectorManager _instance;

	// ==========================================================================
	// BODY
	// ==========================================================================

	private SectorManager() {
	}

	public static SectorManager getInstance() {
		if (_instance == null) {
			_instance = new SectorManager();
		}
		return _instance;
	}

	/**
	 * Loads the sectors on a background thread, then notifies the listener.
	 */
	public void init(final Activity context, final ProgressBar bar,
			final SectorListener listener) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				SectorLoader loader = new SectorLoader();
				// The volatile write makes the loaded list visible to other threads that call
				// getSectors.
				sectors = loader.init(context, bar);
				if (listener != null) {
					// The listener runs on the worker thread, so it must post any view changes to
					// the UI thread.
					listener.OnSectorLoaded(sectors);
				}
			}
		});
		t.start();
	}

	public List<Sector> getSectors() {
		return sectors;
	}
}
