/*
 * Builds a Sector and its keys from grammar XML text. tryParse parses the text into a DOM through
 * the inherited getDomElement, copies the root's attributes onto a new Sector kept in the sector
 * field, then hands the root's children to addSubKeys. addSubKeys turns each key element into a
 * Key from its attributes and recurses into that element's children, so nested keys end up
 * flattened into one list.
 */
package com.galvaza.carriere2013.parsers;

import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.model.Sector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GrammarParser extends XMLParser {

	// =========================================================================
	// CONSTANTS
	// =========================================================================

	private static final String GRAMMAR = "grammar";
	private static final String KEY = "key";

	private static final String ATTR_LASTKEYUPDATED = "lastkeyupdated";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_ID = "id";
	private static final String ATTR_TITLE = "title";
	private static final String ATTR_ICON = "icon";
	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_ACTIONNAME = "actionName";
	private static final String ATTR_ACTIONPARAM = "actionParam";
	private static final String ATTR_LABEL = "label";
	private static final String ATTR_IMAGE = "image";
	private static final String ATTR_IMAGEHD = "image_hd";
	private static final String ATTR_TIPTEXT = "tipText";
	private static final String ATTR_LOCAL_IMAGE = "localImage";
	private static final String ATTR_STREAM = "stream";

	// =========================================================================
	// PRIVATE MEMBERS DECLARATION
	// =========================================================================

	Sector sector;

	// =========================================================================
	// PUBLIC METHODS
	// =========================================================================

	public Sector tryParse(String file) {
		Document doc = getDomElement(file);
		// Only the document's first child node is examined; if a comment or other node comes
		// before the root element, the name check fails and null is returned.
		Node n = doc.getFirstChild();
		if (n.getNodeName().equalsIgnoreCase(GRAMMAR)) {
			sector = new Sector();
			sector.setLastKeyUpdate(getAttribute(n, ATTR_LASTKEYUPDATED));
			sector.setName(getAttribute(n, ATTR_NAME));
			sector.setXid(getAttribute(n, ATTR_ID));
			sector.setTitle(getAttribute(n, ATTR_TITLE));
			sector.setIcon(getAttribute(n, ATTR_ICON));
			sector.setDescription(getAttribute(n, ATTR_DESCRIPTION));
			// Only the root's direct children are scanned here; deeper keys are reached through
			// the recursion in addSubKeys.
			addSubKeys(sector, n.getChildNodes());
			return sector;
		}
		// On a non-grammar root the sector field keeps whatever an earlier call stored.
		return null;
	}

	/**
	 * Adds every "key" node of the list to the sector; nested keys are added
	 * to the parsed sector as well.
	 */
	public void addSubKeys(Sector s, NodeList nl) {
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Text nodes and other elements are skipped, and keys nested inside a non-key element
			// are never reached.
			if (n.getNodeName().equalsIgnoreCase(KEY)) {
				Key k = new Key();
				k.setId(getAttribute(n, ATTR_ID));
				k.setActionName(getAttribute(n, ATTR_ACTIONNAME));
				k.setActionParam(getAttribute(n, ATTR_ACTIONPARAM));
				k.setLabel(getAttribute(n, ATTR_LABEL));
				k.setImage(getAttribute(n, ATTR_IMAGE));
				k.setImageHd(getAttribute(n, ATTR_IMAGEHD));
				k.setTipText(getAttribute(n, ATTR_TIPTEXT));
				k.setLocalImage(getAttribute(n, ATTR_LOCAL_IMAGE));
				k.setStream(getAttribute(n, ATTR_STREAM));
				// The parent is added before its children, giving depth-first order: key a
				// containing key b, followed by key c, yields a, b, c.
				s.addKey(k);
				if (n.hasChildNodes()) {
					// Nested keys go to the sector field, not to s; the two differ only when this
					// method is called directly with another sector.
					addSubKeys(sector, n.getChildNodes());
				}
			}
		}
	}

}
