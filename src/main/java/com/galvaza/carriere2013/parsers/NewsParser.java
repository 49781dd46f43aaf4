/*
 * SAX handler that builds News objects. startElement opens a News on each item, and characters
 * collects text into one buffer. endElement copies the trimmed text into the matching field, or on
 * the item's close appends the finished News. getArticles is meant to be read once the parse ends.
 */
package com.galvaza.carriere2013.parsers;

import com.galvaza.carriere2013.model.News;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the RSS feed: one News for each item, with its title, link and description. The factory
 * of NewsReader is not namespace-aware, so names come from qName.
 */
public class NewsParser extends DefaultHandler {

	private static final String ITEM = "item";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String DESCRIPTION = "description";

	private List<News> articles = new ArrayList<News>();
	/**
	 * Null outside an item, so the channel's own title, link and description are ignored.
	 */
	private News current;
	private StringBuilder buffer = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Cleared at every start tag, so only text after the last opening tag is kept: for
		// <title>A<b>B</b>C</title> the title gets "C".
		buffer.setLength(0);
		if (qName.equalsIgnoreCase(ITEM)) {
			current = new News();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String text = buffer.toString().trim();
		if (current != null) {
			if (qName.equalsIgnoreCase(TITLE)) {
				current.setTitle(text);
			} else if (qName.equalsIgnoreCase(LINK)) {
				current.setLink(text);
			} else if (qName.equalsIgnoreCase(DESCRIPTION)) {
				current.setDescription(text);
			} else if (qName.equalsIgnoreCase(ITEM)) {
				articles.add(current);
				current = null;
			}
		}
		buffer.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text run into several calls, hence appending instead of replacing.
		buffer.append(ch, start, length);
	}

	public List<News> getArticles() {
		return articles;
	}
}
