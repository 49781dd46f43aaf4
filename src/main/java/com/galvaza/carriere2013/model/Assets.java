/*
 * Holder of a key's downloaded page: the key id, an update time, title, html and the ordered files
 * it uses. toJson turns all of it into one object, with the files as an array of type and url
 * pairs.
 */
package com.galvaza.carriere2013.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded page of a key: its html and the files it uses.
 */
public class Assets {
	int key;
	long updated;
	String title;
	String html;
	/**
	 * Insertion order is kept, so toJson writes the files in the order addAssets received them.
	 */
	List<AssetsContent> assets = new ArrayList<AssetsContent>();

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void addAssets(String type, String url) {
		assets.add(new AssetsContent(type, url));
	}

	public List<AssetsContent> getAssets() {
		return assets;
	}

	/**
	 * The shape AssetsManager reads back from assets.json.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			json.put("updated", updated);
			json.put("title", title);
			// A null title or html drops its key, since put with null removes it.
			json.put("html", html);
			JSONArray array = new JSONArray();
			for (AssetsContent ac : assets) {
				// Each pair is written as an object with "type" and "url"; a null url leaves the
				// url key out of that entry.
				array.put(new JSONObject().put("type", ac.type).put("url", ac.url));
			}
			json.put("assets", array);
		} catch (JSONException e) {
			// Only a non-finite number could raise it, and every number written here is an int or
			// a long.
			e.printStackTrace();
		}
		return json;
	}

	public static class AssetsContent {
		String type;
		String url;

		/**
		 * Package-private, so pairs come from addAssets or from subclasses such as
		 * AdAssetsContent.
		 */
		AssetsContent(String type, String url) {
			this.type = type;
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
