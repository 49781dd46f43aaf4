/*
 * Collects Sectors from XML through SAX callbacks. After the first array start tag, each dict
 * start tag creates a Sector; the text of its name, icon, xid and position children is copied onto
 * it, a type child marks it as a toolbox, and the dict end tag appends it to the list
 * startDocument created.
 */
package com.galvaza.carriere2013.parsers;

import com.galvaza.carriere2013.model.Sector;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SectorsParser extends DefaultHandler {

	// constants
	private static final String DICT = "dict";
	private static final String ARRAY = "array";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String ICON = "icon";
	private static final String XID = "xid";
	private static final String POSITION = "position";

	/**
	 * Set at the first array start tag and never cleared, so a dict after the array closes still
	 * starts a sector.
	 */
	private boolean isInArray = false;
	private boolean isInDict = false;

	private StringBuffer buffer;

	private List<Sector> sectors;
	private Sector currentSector;

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		super.processingInstruction(target, data);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		sectors = new ArrayList<Sector>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Every start tag begins a fresh buffer, so each field gets only the text after its own
		// start tag, even when SAX delivers it in several characters calls.
		buffer = new StringBuffer();
		if (localName.equalsIgnoreCase(ARRAY)) {
			isInArray = true;
		}
		if (isInArray && localName.equalsIgnoreCase(DICT)) {
			isInDict = true;
			currentSector = new Sector();
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase(NAME) && isInDict) {
			currentSector.setName(buffer.toString());
			// Clearing the buffer stops text between this end tag and the next start tag from
			// being collected.
			buffer = null;
		} else if (localName.equalsIgnoreCase(TYPE) && isInDict) {
			// The content of type is ignored; its presence alone sets the flag.
			currentSector.setToolbox(true);
			buffer = null;
		} else if (localName.equalsIgnoreCase(ICON) && isInDict) {
			currentSector.setIcon(buffer.toString());
			buffer = null;
		} else if (localName.equalsIgnoreCase(XID) && isInDict) {
			currentSector.setXid(buffer.toString());
			buffer = null;
		} else if (localName.equalsIgnoreCase(POSITION) && isInDict) {
			currentSector.setPosition(buffer.toString());
			buffer = null;
		} else if (localName.equalsIgnoreCase(DICT)) {
			sectors.add(currentSector);
			isInDict = false;
		}
	}

	/**
	 * Returns the parsed sectors, without the last one.
	 */
	public List<Sector> getSectors() {
		// Each call removes one more entry: three dicts give two sectors, and an empty list makes
		// remove(-1) throw IndexOutOfBoundsException.
		sectors.remove(sectors.size() - 1);
		return sectors;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String lecture = new String(ch, start, length);
		if (buffer != null) {
			buffer.append(lecture);
		}
	}

}
