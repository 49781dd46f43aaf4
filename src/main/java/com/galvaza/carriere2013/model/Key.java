/*
 * Holder of a grammar key's fields as read from its XML attributes: id, action, label, image
 * addresses, tip text, local image path and stream. setId parses its text, and isYoutubeVideo
 * classifies the action parameter.
 */
package com.galvaza.carriere2013.model;

/**
 * A key of a sector's grammar: a tile that opens a web page or a video.
 */
public class Key {
	/**
	 * Stays 0 until setId parses a number.
	 */
	int id;
	String actionName;
	String actionParam;
	String label;
	String image;
	String imageHd;
	String tipText;
	String localImage;
	String stream;
	long updated;

	public int getId() {
		return id;
	}

	/**
	 * A value that is not a number leaves the id unchanged.
	 */
	public void setId(String id) {
		try {
			// parseInt accepts an optional sign but no spaces or decimals: "12" sets 12, while "
			// 12", "12.0" or null keep the old id.
			this.id = Integer.parseInt(id);
		} catch (Exception e) {

		}
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionParam() {
		return actionParam;
	}

	public void setActionParam(String actionParam) {
		this.actionParam = actionParam;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setImageHd(String imageHd) {
		this.imageHd = imageHd;
	}

	public String getTipText() {
		return tipText;
	}

	public void setTipText(String tipText) {
		this.tipText = tipText;
	}

	public String getLocalImage() {
		return localImage;
	}

	public void setLocalImage(String localImage) {
		this.localImage = localImage;
	}

	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}

	public long getUpdated() {
		return updated;
	}

	/**
	 * True when the action parameter is a YouTube address, such as
	 * "http://www.youtube.com/v/abc" or "http://youtu.be/abc".
	 */
	public boolean isYoutubeVideo() {
		// Null gives false, and case matters, so "YOUTUBE.COM/" does not match.
		return actionParam != null
				&& (actionParam.contains("youtube.com/") || actionParam.contains("youtu.be/"));
	}
}
