/*
 * Holds one sector's display data and its keys. Setters fill it during parsing, from copies
 * another sector's content into it, and toXml writes it back as grammar XML. The string setters
 * for position and lastKeyUpdate swallow parse errors and keep earlier or zero values. The key
 * list is created by the first addKey. When it holds more than MAX_KEY keys, it is read as blocks
 * of MAX_KEY+1, each block a main key followed by its children. getEdito and getSummary build
 * fixed toolbox sectors that are flagged special.
 */
package com.galvaza.carriere2013.model;

import android.util.Xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Sector {
	/**
	 * Not final, so changing it changes both the 36-key threshold and the block size used by the
	 * index arithmetic below.
	 */
	public static int MAX_KEY = 6;
	String name;
	String title;
	String description;
	boolean isToolbox = false;
	boolean isSpecial = false;

	String icon;
	int iconId, toolbarIcon;

	String xid;

	int positionX, positionY;

	/**
	 * Stays null until the first addKey.
	 */
	List<Key> keys;

	/**
	 * SectorLoader compares this value between the local and the downloaded grammar to decide
	 * whether to update.
	 */
	long lastKeyUpdate;

	public void addKey(Key k) {
		if (keys == null) {
			keys = new ArrayList<Key>();
		}

		keys.add(k);
	}

	public void getGrammar() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Each space becomes a line break; for example, "MON TITRE" is shown on two lines.
	 */
	public String getWrappedTitle() {
		return title.replace(" ", "\n");
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isToolbox() {
		return isToolbox;
	}

	public void setToolbox(boolean isToolbox) {
		this.isToolbox = isToolbox;
	}

	public String getIcon() {
		return icon;
	}

	public int getIconId() { return iconId; }

	/**
	 * For example, "logo.png" gives "logo"; an unset icon gives an empty string.
	 */
	public String getIconShort() {return icon != null ? icon.replace(".png", "") : "";}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconId(int id) { iconId = id; }

	/**
	 * Zero stands for "no resource id set".
	 */
	public boolean hasIconId() { return iconId != 0; }

	public void setToolbarIcon(int id) { toolbarIcon = id; }

	public int getToolbarIcon() { return toolbarIcon; }

	public String getXid() {
		return xid;
	}

	public void setXid(String xid) {
		this.xid = xid;
	}

	public int getPositionX() {
		return positionX;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	/**
	 * "12,34" sets 12 and 34. "12" sets X only, because the missing second part throws and is
	 * caught, so Y keeps its old value. "a,5" sets X to 0 through getPosition and Y to 5.
	 */
	public void setPosition(String position) {
		try {
			String[] pos = position.split(",");
			this.positionX = getPosition(pos[0]);
			this.positionY = getPosition(pos[1]);
		} catch (Exception e) {

		}
	}

	private int getPosition(String pos) {
		int out = 0;
		try {
			out = Integer.parseInt(pos);
		} catch (Exception e) {

		}

		return out;
	}

	public long getLastKeyUpdate() {
		return lastKeyUpdate;
	}

	/**
	 * Text that is not a number leaves the previous value unchanged.
	 */
	public void setLastKeyUpdate(String lastKeyUpdate) {
		try {
			this.lastKeyUpdate = Long.parseLong(lastKeyUpdate);
		} catch (Exception e) {

		}
	}

	public void setLastKeyUpdate(long lastKeyUpdate) {
		this.lastKeyUpdate = lastKeyUpdate;
	}

	public List<Key> getKeys() {
		return keys;
	}

	/**
	 * Existing keys are cleared and the given ones are re-added through addKey, so the field never
	 * holds the caller's list object itself.
	 */
	public void setKeys(List<Key> keys) {
		if (this.keys != null) {
			this.keys.clear();
		}

		for (Key k : keys) {
			addKey(k);
		}
	}

	/**
	 * Copies only description, keys, lastKeyUpdate, name and title. The icon, xid, position and
	 * flags from the plist are kept.
	 */
	public void from(Sector s) {
		setDescription(s.getDescription());
		setKeys(s.getKeys());
		setLastKeyUpdate(s.getLastKeyUpdate());
		setName(s.getName());
		setTitle(s.getTitle());
	}

	/**
	 * The serializer is flushed but the writer is not closed; the same writer is returned to the
	 * caller.
	 */
	public Writer toXml(Writer writer) throws IOException {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		xmlSerializer.setOutput(writer);

		// Write <?xml declaration with encoding (if encoding not null).
		xmlSerializer.startDocument("UTF-8", true);

		xmlSerializer.startTag("", "grammar");

		xmlSerializer.attribute("", "lastkeyupdated",
				String.valueOf(lastKeyUpdate));
		xmlSerializer.attribute("", "name", name);
		xmlSerializer.attribute("", "title", title);
		// An unset icon or description is left out, since the serializer takes no null value.
		if (icon != null)
			xmlSerializer.attribute("", "icon", icon);
		if (description != null)
			xmlSerializer.attribute("", "description", description);
		for (Key k : keys) {
			xmlSerializer.startTag("", "key");
			xmlSerializer.attribute("", "id", String.valueOf(k.getId()));
			xmlSerializer.attribute("", "actionName", k.getActionName());
			xmlSerializer.attribute("", "actionParam", k.getActionParam());
			xmlSerializer.attribute("", "label", k.getLabel());
			xmlSerializer.attribute("", "image", k.getImage());
			xmlSerializer.attribute("", "tipText", k.getTipText());
			xmlSerializer
					.attribute("", "updated", String.valueOf(k.getUpdated()));
			// String.valueOf writes an unset local image or stream as the text "null".
			xmlSerializer.attribute("", "localImage",
					String.valueOf(k.getLocalImage()));
			xmlSerializer.attribute("", "stream",
					String.valueOf(k.getStream()));
			xmlSerializer.endTag("", "key");
		}

		xmlSerializer.endTag("", "grammar");
		xmlSerializer.endDocument();
		xmlSerializer.flush();

		return writer;
	}

	public boolean isSpecial() {
		return this.isSpecial;
	}

	public void setSpecial() {
		this.isSpecial = true;
	}

	public static Sector getEdito() {
		Sector s = new Sector();

		s.setName("ÉDITO");
		s.setTitle("ÉDITO");
		s.setPositionX(1876);
		s.setPositionY(267);
		s.setToolbox(true);
		s.setSpecial();

		return s;
	}

	public static Sector getSummary() {
		Sector s = new Sector();

		s.setName("SUMMARY");
		s.setTitle("SOMMAIRE");
		s.setPositionX(1061);
		s.setPositionY(83);
		s.setToolbox(true);
		s.setSpecial();


		return s;
	}

	/**
	 * With MAX_KEY at 6, seven or more keys count as the 36-key layout.
	 */
	public boolean is36Keys() {
		return keys != null && keys.size() > MAX_KEY;
	}

	// Keys are stored in groups of MAX_KEY + 1: a main key followed by its children
	private Key get36keys(int parentIndex, int index, boolean isChildren) {
		if (keys==null || !is36Keys()) {
			return null;
		} else {
			if (!isChildren) {
				// Main key i sits at 7*i, so i=2 gives index 14. Child i of parent p sits at
				// 7*p+1+i, so p=1 and i=0 gives index 8. Reading every entry needs 42 keys.
				return keys.get((MAX_KEY+1)*index);
			} else {
				return keys.get((MAX_KEY+1)*parentIndex+1+index);
			}
		}
	}

	/**
	 * Collects the main keys at indices 0, 7, ..., 35; the parent index is ignored when isChildren
	 * is false.
	 */
	public List<Key> getMain36Keys() {
		List<Key> mainKeys = new ArrayList<Key>();
		if (is36Keys()) {
			for(int i=0;i<MAX_KEY;i++) {
				mainKeys.add(get36keys(0,i, false));
			}
		}

		return mainKeys;
	}

	/**
	 * Collects the six children of parent p from indices 7p+1 to 7p+6.
	 */
	public List<Key> getChild36Keys(int parent) {
		List<Key> children = new ArrayList<Key>();
		if (is36Keys()) {
			for(int i=0;i<MAX_KEY;i++) {
				children.add(get36keys(parent,i, true));
			}
		}

		return children;
	}
}
