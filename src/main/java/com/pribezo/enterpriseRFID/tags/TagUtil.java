package com.pribezo.enterpriseRFID.tags;

import com.pribezo.enterpriseRFID.util.XMLReader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the tag lists readers send: text lists (one "Tag:..., Disc:..., Count:..." line per
 * tag), lists in a custom format (the reader's custom format string, with ${TAGID} and ${RSSI}
 * fields) and XML lists (Alien-RFID-Tag elements). Lines or text that are not tags (headers,
 * "(No Tags)") are skipped.
 */
public class TagUtil {
	private static final Pattern FIELD = Pattern.compile("\\$\\{(\\w+)\\}");
	private static final Pattern XML_TAG = Pattern.compile("<Alien-RFID-Tag>(.*?)</Alien-RFID-Tag>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern customPattern;
	private static int idGroup, rssiGroup;

	/** Sets the custom format the reader was given, e.g. "Tag:${TAGID}, RSSI:${RSSI}". */
	public static synchronized void setCustomFormatString(String format) {
		StringBuilder regex = new StringBuilder();
		Matcher m = FIELD.matcher(format);
		int last = 0, group = 0;
		idGroup = rssiGroup = 0;
		while (m.find()) {
			regex.append(Pattern.quote(format.substring(last, m.start())));
			group++;
			if (m.group(1).equals("TAGID")) idGroup = group;
			if (m.group(1).equals("RSSI")) rssiGroup = group;
			regex.append(m.group(1).equals("RSSI") ? "(-?[0-9.]+)" : "(.*?)");
			last = m.end();
		}
		regex.append(Pattern.quote(format.substring(last)));
		customPattern = Pattern.compile(regex.toString());
	}

	/** Text list: each "Tag:<id>, Key:value, ..." line gives a tag; RSSI is read when present. */
	public static Tag[] decodeTagList(String list) {
		List<Tag> tags = new ArrayList<>();
		for (String line : list.split("\r?\n")) {
			line = line.trim();
			if (!line.startsWith("Tag:")) continue;
			String id = null;
			double rssi = 0;
			for (String field : line.split(",")) {
				int colon = field.indexOf(':');
				if (colon < 0) continue;
				String key = field.substring(0, colon).trim();
				String value = field.substring(colon + 1).trim();
				if (key.equals("Tag")) id = value;
				else if (key.equalsIgnoreCase("RSSI")) rssi = parseRSSI(value);
			}
			tags.add(new Tag(id, rssi));
		}
		return tags.toArray(new Tag[0]);
	}

	/** Custom list: each line that matches the custom format string gives a tag. */
	public static synchronized Tag[] decodeCustomTagList(String list) {
		if (customPattern == null) return decodeTagList(list);
		List<Tag> tags = new ArrayList<>();
		for (String line : list.split("\r?\n")) {
			Matcher m = customPattern.matcher(line.trim());
			if (!m.matches() || idGroup == 0) continue;
			tags.add(new Tag(m.group(idGroup).trim(), rssiGroup == 0 ? 0 : parseRSSI(m.group(rssiGroup))));
		}
		return tags.toArray(new Tag[0]);
	}

	/** XML list: each Alien-RFID-Tag element gives a tag; its TagID element is required. */
	public static Tag[] decodeXMLTagList(String list) throws ParseException {
		List<Tag> tags = new ArrayList<>();
		Matcher m = XML_TAG.matcher(list);
		while (m.find()) {
			Hashtable map = new XMLReader(m.group(1)).readXML();
			String id = (String) map.get("TAGID");
			if (id == null) throw new ParseException("Tag without a TagID: " + m.group(), m.start());
			String rssi = (String) map.get("RSSI");
			tags.add(new Tag(id.trim(), rssi == null ? 0 : parseRSSI(rssi.trim())));
		}
		return tags.toArray(new Tag[0]);
	}

	private static double parseRSSI(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
