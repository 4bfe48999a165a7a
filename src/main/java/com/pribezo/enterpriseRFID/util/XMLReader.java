package com.pribezo.enterpriseRFID.util;

import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

/**
 * Reads a reader's XML message into a flat table: every element, at any depth, maps its name
 * in upper case to its inner text (nested markup included, the first occurrence kept).
 * Declarations and comments are skipped; an empty element maps to "".
 */
public class XMLReader {
	private final String xml;

	public XMLReader(String xml) {
		this.xml = xml;
	}

	public Hashtable readXML() throws ParseException {
		Hashtable<String, String> map = new Hashtable<>();
		Deque<String> names = new ArrayDeque<>();
		Deque<Integer> starts = new ArrayDeque<>();
		int i = xml.indexOf('<');
		while (i >= 0) {
			int end = xml.indexOf('>', i);
			if (end < 0) throw new ParseException("Unclosed markup", i);
			String markup = xml.substring(i + 1, end).trim();
			if (markup.startsWith("/")) {
				String name = markup.substring(1).trim();
				if (names.isEmpty() || !names.peek().equalsIgnoreCase(name))
					throw new ParseException("Unexpected </" + name + ">", i);
				names.pop();
				String key = name.toUpperCase();
				if (!map.containsKey(key)) map.put(key, xml.substring(starts.pop(), i).trim());
				else starts.pop();
			} else if (!markup.startsWith("?") && !markup.startsWith("!")) {
				String name = markup.split("[\\s/]", 2)[0];
				if (name.isEmpty()) throw new ParseException("Element without a name", i);
				if (markup.endsWith("/")) {
					if (!map.containsKey(name.toUpperCase())) map.put(name.toUpperCase(), "");
				} else {
					names.push(name);
					starts.push(end + 1);
				}
			}
			i = xml.indexOf('<', end);
		}
		if (!names.isEmpty()) throw new ParseException("Unclosed <" + names.peek() + ">", xml.length());
		return map;
	}
}
