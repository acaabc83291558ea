package com.zalnorix.ehome.util;

import static org.junit.Assert.*;

import org.junit.Test;

// the settings file that DBConfigUtil reads, relative to the repository root
public class XMLUtilTest {
	@Test
	public void readsTheSettingsFile() {
		XMLUtil xml = new XMLUtil("C:/WINDOWS/Zalnorix-EHome.xml");
		xml.parse();
		assertEquals("localhost", xml.getNodeValue("host"));
		assertEquals("3306", xml.getNodeValue("port"));
		assertEquals("ehome", xml.getNodeValue("ehome-db"));
		assertNull(xml.getNodeValue("missing"));
	}
}
