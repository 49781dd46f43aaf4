/*
 * Holder of an ad page: its title, html, the name it is saved under and an update time. It also
 * keeps the ordered list of files the page uses, each as a type and url pair.
 */
package com.galvaza.carriere2013.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of an ad: its html saved under name, and the files it uses.
 */
public class AdAssets {
	String title;
	String html;
	String name;
	long updated;
	/**
	 * Starts empty and only grows; getAdAssetContent returns this same list, so changes made
	 * through it show here.
	 */
	List<AdAssetsContent> content = new ArrayList<AdAssetsContent>();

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void addAssetContent(String type, String url) {
		content.add(new AdAssetsContent(type, url));
	}

	public List<AdAssetsContent> getAdAssetContent() {
		return content;
	}

	/**
	 * Only passes type and url up to Assets.AssetsContent; the package-private constructor lets
	 * only model code create one.
	 */
	public static class AdAssetsContent extends Assets.AssetsContent {

		AdAssetsContent(String type, String url) {
			super(type, url);
		}
	}
}
