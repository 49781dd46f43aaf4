/*
 * Two DOM helpers: one parses a whole XML string into a Document, falling back to an empty one on
 * bad input. The other reads an attribute without failing when it is missing.
 */
package com.galvaza.carriere2013.parsers;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers of the grammar and video feed parsers. Element names keep their prefix
 * ("media:content"), since the builder is not namespace-aware.
 */
public class XMLParser {

	/**
	 * Returns the parsed text, or an empty document when the text is null or not well-formed.
	 */
	public Document getDomElement(String xml) {
		DocumentBuilder builder;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Raised only when the factory can't build a default builder; it is rethrown unchecked
			// rather than turned into an empty document.
			throw new IllegalStateException(e);
		}
		try {
			// A null xml makes the StringReader constructor throw NullPointerException, which the
			// catch below turns into the empty document.
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			// The empty document has no root element, so its getDocumentElement gives null.
			return builder.newDocument();
		}
	}

	/**
	 * Returns the attribute's value, or "" when the node has no such attribute.
	 */
	public String getAttribute(Node node, String name) {
		// getAttributes is null for nodes other than elements, so a text node also gives "".
		Node attribute = node.getAttributes() != null ? node.getAttributes().getNamedItem(name) : null;
		return attribute != null ? attribute.getNodeValue() : "";
	}
}
