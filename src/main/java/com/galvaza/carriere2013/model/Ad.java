/*
 * Plain holder of an ad's id, update time and two image addresses. toJson writes these out as one
 * JSON object with matching keys.
 */
package com.galvaza.carriere2013.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An editor's ad of a sector: its splash and thumbnail images.
 */
public class Ad {
	String id;
	/**
	 * Stored as given; nothing here fixes its unit.
	 */
	long updated;
	String splash;
	String thumbnail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public String getSplash() {
		return splash;
	}

	public void setSplash(String splash) {
		this.splash = splash;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * The fields AdManager reads back from ads.json.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// org.json's put with a null value removes the key instead of storing JSON null, so an
			// unset field is absent from the output.
			json.put("id", id);
			json.put("updated", updated);
			json.put("splash", splash);
			json.put("thumbnail", thumbnail);
		} catch (JSONException e) {
			// None of these puts can raise it, since the names are fixed and the only number is a
			// long.
			e.printStackTrace();
		}
		return json;
	}
}
