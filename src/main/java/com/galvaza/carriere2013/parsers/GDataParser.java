package com.galvaza.carriere2013.parsers;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GDataParser extends XMLParser {

	// =========================================================================
	// PUBLIC METHODS
	// =========================================================================

	/**
	 * Returns the url of the first "video/3gpp" media content, or an empty
	 * string if there is none.
	 */
	public String getVideoUrl(String fileContent) {
		// Entries are checked in document order and the type match ignores case, so the first
		// "video/3gpp" entry wins.
		Document doc = getDomElement(fileContent);
		NodeList nodes = doc.getElementsByTagName("media:content");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (getAttribute(node, "type").equalsIgnoreCase("video/3gpp")) {
				return getAttribute(node, "url");
			}
		}
		return "";
	}

}
