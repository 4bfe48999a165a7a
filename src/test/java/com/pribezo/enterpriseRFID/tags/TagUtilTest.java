/*
 * Checks the tag-list parsers on the text form with header lines and an optional RSSI, on the "(No
 * Tags)" reply, and on a custom format built from placeholders.
 */
package com.pribezo.enterpriseRFID.tags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagUtilTest {

	@Test
	public void textListKeepsOnlyTagLines() {
		// as the listener hands it over: the notification header comes along
		String list = "#Alien RFID Reader Tag Stream\r\n#ReaderName: R1\r\n#Time: 2024/05/01 10:00:00\r\n"
				+ "Tag:E200 3411 B802 0113, Disc:2024/05/01 10:00:00.123, Last:2024/05/01 10:00:01.456, Count:3, Ant:0\r\n"
				+ "Tag:3000 0000 0000 0042, Disc:2024/05/01 10:00:00.000, Last:2024/05/01 10:00:00.000, Count:1, Ant:1, RSSI:-61.5\r\n";
		Tag[] tags = TagUtil.decodeTagList(list);
		assertEquals(2, tags.length);
		assertEquals("E200 3411 B802 0113", tags[0].getTagID());
		assertEquals("3000 0000 0000 0042", tags[1].getTagID());
		// RSSI keeps its decimal part.
		assertEquals(-61.5, tags[1].getRSSI(), 0.001);
		// An empty list gives an empty array, not null.
		assertEquals(0, TagUtil.decodeTagList("(No Tags)").length);
	}

	@Test
	public void customListFollowsTheFormatString() {
		// The format is set through a static call before decoding, so later custom decodes use it
		// too.
		TagUtil.setCustomFormatString("Tag:${TAGID}, RSSI:${RSSI}");
		// Lines that do not fit the format, such as the header and footer here, are skipped.
		Tag[] tags = TagUtil.decodeCustomTagList("#ReaderName: R1\r\nTag:E200 3411 B802, RSSI:-48\r\nTag:0042, RSSI:-70.25\r\n#End of Notification Message");
		assertEquals(2, tags.length);
		assertEquals("E200 3411 B802", tags[0].getTagID());
		assertEquals(-48, (int) tags[0].getRSSI());
		assertEquals(-70.25, tags[1].getRSSI(), 0.001);
	}
}
