/*
 * Tests of GrammarParser and of Sector's XML writer. A parsed grammar with local fields added is
 * written with toXml and parsed again to compare its keys. A grammar of six main keys, each
 * nesting six children, checks how the flat key list splits into main and child keys.
 */
package com.galvaza.carriere2013;

import static org.junit.Assert.assertEquals;

import com.galvaza.carriere2013.model.Key;
import com.galvaza.carriere2013.model.Sector;
import com.galvaza.carriere2013.parsers.GrammarParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrammarTest {

	private static String key(int id, String children) {
		// Attributes are derived from id, and children goes between the tags to nest keys: key(3,
		// "") gets label L3, with an action path and an image name that both end in 3.
		return "<key id=\"" + id + "\" actionName=\"web\" actionParam=\"http://p/" + id + "\" label=\"L" + id
				+ "\" image=\"http://i/" + id + ".jpg\" tipText=\"t\">" + children + "</key>";
	}

	@Test
	public void writtenGrammarReadsBackWithTheSameKeys() throws Exception {
		Sector sector = new GrammarParser().tryParse("<grammar lastkeyupdated=\"42\" name=\"n\" title=\"T\""
				+ " icon=\"x.png\" description=\"d\">" + key(1, "") + key(2, "") + "</grammar>");
		Key first = sector.getKeys().get(0);
		// localImage and stream are absent from the source XML, so seeing them again shows that
		// toXml writes them and the parser reads them back.
		first.setLocalImage("/sd/1.jpg");
		first.setStream("rtsp://v/1");

		StringWriter xml = new StringWriter();
		sector.toXml(xml);
		Sector read = new GrammarParser().tryParse(xml.toString());

		// The lastkeyupdated value of 42 from the source grammar must survive the round trip.
		assertEquals(42, read.getLastKeyUpdate());
		assertEquals("T", read.getTitle());
		assertEquals(2, read.getKeys().size());
		Key back = read.getKeys().get(0);
		assertEquals(1, back.getId());
		assertEquals("L1", back.getLabel());
		assertEquals("http://p/1", back.getActionParam());
		assertEquals("http://i/1.jpg", back.getImage());
		assertEquals("/sd/1.jpg", back.getLocalImage());
		assertEquals("rtsp://v/1", back.getStream());
		assertEquals(2, read.getKeys().get(1).getId());

		// A sector with no icon or description set is written too.
		sector.setIcon(null);
		sector.setDescription(null);
		xml = new StringWriter();
		sector.toXml(xml);
		// Only checks that writing with those fields null still yields a parsable grammar that
		// keeps its title.
		assertEquals("T", new GrammarParser().tryParse(xml.toString()).getTitle());
	}

	@Test
	public void thirtySixKeyGrammarGivesMainAndChildKeys() {
		StringBuilder xml = new StringBuilder("<grammar title=\"T\">");
		for (int main = 0; main < 6; main++) {
			StringBuilder children = new StringBuilder();
			for (int child = 1; child <= 6; child++) {
				// Child ids run from main times 10 plus 1 to plus 6, so main key 20 holds 21 to 26
				// and no id repeats.
				children.append(key(main * 10 + child, ""));
			}
			xml.append(key(main * 10, children.toString()));
		}
		Sector sector = new GrammarParser().tryParse(xml.append("</grammar>").toString());

		// Six main keys plus thirty-six children give 42, so getKeys lists the nested keys too.
		assertEquals(42, sector.getKeys().size());
		assertEquals(List.of(0, 10, 20, 30, 40, 50), ids(sector.getMain36Keys()));
		// Index 2 picks the children of the third main key, id 20.
		assertEquals(List.of(21, 22, 23, 24, 25, 26), ids(sector.getChild36Keys(2)));
	}

	private static List<Integer> ids(List<Key> keys) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Key k : keys) ids.add(k.getId());
		return ids;
	}
}
