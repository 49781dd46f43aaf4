/*
 * Holder of one feed item's title, link and description, with a read flag that starts false and
 * can only become true.
 */
package com.galvaza.carriere2013.model;

/**
 * An item of the editor's news feed.
 */
public class News {
	String title;
	String link;
	String description;
	/**
	 * No method clears it: once setRead runs, the object stays read.
	 */
	boolean read = false;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead() {
		read = true;
	}
}
