package utils.serialize.plist.plist;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PListParserTest {

	private static final String HARDWARE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">\n<array>\n\t<dict>\n"
			+ "\t\t<key>_dataType</key>\n\t\t<string>SPHardwareDataType</string>\n"
			+ "\t\t<key>_items</key>\n\t\t<array>\n\t\t\t<dict>\n"
			+ "\t\t\t\t<key>machine_name</key>\n\t\t\t\t<string>Mac &amp; Co</string>\n"
			+ "\t\t\t\t<key>number_processors</key>\n\t\t\t\t<string>proc 8:4</string>\n"
			+ "\t\t\t\t<key>packages</key>\n\t\t\t\t<integer>2</integer>\n"
			+ "\t\t\t\t<key>install_date</key>\n\t\t\t\t<date>2023-05-01T10:20:30Z</date>\n"
			+ "\t\t\t\t<key>has64BitIntelCode</key>\n\t\t\t\t<true/>\n"
			+ "\t\t\t\t<key>signed_by</key>\n\t\t\t\t<array>\n\t\t\t\t\t<string>Developer ID Application: Someone (ABC)</string>\n\t\t\t\t</array>\n"
			+ "\t\t\t\t<key>physical_drive</key>\n\t\t\t\t<dict>\n\t\t\t\t\t<key>is_internal_disk</key>\n\t\t\t\t\t<string>yes</string>\n\t\t\t\t</dict>\n"
			+ "\t\t\t\t<key>blob</key>\n\t\t\t\t<data>\n\t\t\t\tAAEC\n\t\t\t\t</data>\n"
			+ "\t\t\t</dict>\n\t\t</array>\n\t</dict>\n</array>\n</plist>\n";

	@Test
	void systemProfilerOutputGivesTheDictsAndArraysOSXBasicInfoReads() throws PListException {
		PListArray root = (PListArray) PListParser.parse(HARDWARE);
		PListDict items = root.getPListDict(0).getPListArray("_items").getPListDict(0);

		assertEquals("Mac & Co", items.getString("machine_name", null));
		assertEquals(2, items.getInt("packages", 1));
		assertEquals("fallback", items.getString("serial_number", "fallback"));
		assertEquals(7, items.getInt("missing", 7));
		assertEquals(1682936430000L, items.getDate("install_date", null).getTime());
		assertTrue(items.has("has64BitIntelCode"));
		assertEquals("Developer ID Application: Someone (ABC)", items.getPListArray("signed_by").get(0).getString(null));
		assertEquals("yes", items.getPListDict("physical_drive").getString("is_internal_disk", ""));
		assertNull(items.getPListDict("no_such_dict"));
		assertNull(root.getPListDict(1));

		// number_processors as text: getInt refuses it so OSXBasicInfo falls back to getString
		assertThrows(PListException.class, () -> items.getInt("number_processors", 0));
		assertThrows(PListException.class, () -> items.getString("packages", null));
		assertThrows(PListException.class, () -> items.getPListArray("physical_drive"));
	}

	@Test
	void brokenPlistsAreRefused() {
		assertThrows(PListException.class, () -> PListParser.parse(null));
		assertThrows(PListException.class, () -> PListParser.parse("<plist><array><dict>"));
		assertThrows(PListException.class, () -> PListParser.parse("<plist><dict><string>no key</string><string>v</string></dict></plist>"));
		assertThrows(PListException.class, () -> PListParser.parse("<plist><integer>twelve</integer></plist>"));
	}
}
