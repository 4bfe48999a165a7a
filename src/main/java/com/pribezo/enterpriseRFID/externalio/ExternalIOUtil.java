package com.pribezo.enterpriseRFID.externalio;

import com.pribezo.enterpriseRFID.util.XMLReader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the IO event lists of notifications: text lines "IO:<type>, Time:..., Data:<n>" and
 * XML Alien-RFID-IO elements with Type and Data. Anything else is skipped.
 */
public class ExternalIOUtil {
	private static final Pattern XML_IO = Pattern.compile("<Alien-RFID-IO>(.*?)</Alien-RFID-IO>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static ExternalIO[] decodeIOList(String list) {
		List<ExternalIO> ios = new ArrayList<>();
		for (String line : list.split("\r?\n")) {
			line = line.trim();
			if (!line.startsWith("IO:")) continue;
			String type = null, data = null;
			for (String field : line.split(",")) {
				int colon = field.indexOf(':');
				if (colon < 0) continue;
				String key = field.substring(0, colon).trim();
				if (key.equals("IO")) type = field.substring(colon + 1).trim();
				else if (key.equals("Data")) data = field.substring(colon + 1).trim();
			}
			try {
				ios.add(new ExternalIO(type, Integer.parseInt(data)));
			} catch (NumberFormatException e) {
				// a line without a numeric value is not an IO event
			}
		}
		return ios.toArray(new ExternalIO[0]);
	}

	public static ExternalIO[] decodeXMLIOList(String list) throws ParseException {
		List<ExternalIO> ios = new ArrayList<>();
		Matcher m = XML_IO.matcher(list);
		while (m.find()) {
			Hashtable map = new XMLReader(m.group(1)).readXML();
			try {
				ios.add(new ExternalIO((String) map.get("TYPE"), Integer.parseInt(((String) map.get("DATA")).trim())));
			} catch (RuntimeException e) {
				throw new ParseException("Bad IO element: " + m.group(), m.start());
			}
		}
		return ios.toArray(new ExternalIO[0]);
	}
}
