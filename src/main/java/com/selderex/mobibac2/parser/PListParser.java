/*
 * Reads a whole XML property list in the constructor and keeps the value of its single top element
 * as root. The constructor steps past the plist wrapper and hands the first child to parseValue,
 * which recurses into arrays and dicts, so nested containers come out as nested lists and maps.
 * Any other element, such as real or true, stops parsing with an XmlPullParserException.
 */
package com.selderex.mobibac2.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an XML property list: array gives an ArrayList, dict a LinkedHashMap (keys in file
 * order), string a String and integer an Integer.
 */
public class PListParser {
	private final Object root;

	/** The stream is read whole and closed. */
	public PListParser(InputStream is) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser detect it from the XML declaration.
			parser.setInput(is, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "plist");
			parser.nextTag();
			root = parseValue(parser);
		} finally {
			is.close();
		}
	}

	public Object getRoot() {
		return root;
	}

	/** Reads the element the parser stands on, and leaves it on the element's end. */
	private Object parseValue(XmlPullParser parser) throws XmlPullParserException, IOException {
		String tag = parser.getName();
		if ("array".equals(tag)) {
			List<Object> array = new ArrayList<Object>();
			// nextTag returns END_TAG at the closing array tag, which ends the loop; an empty
			// array gives an empty list.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(parseValue(parser));
			}
			return array;
		} else if ("dict".equals(tag)) {
			Map<String, Object> dict = new LinkedHashMap<String, Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				parser.require(XmlPullParser.START_TAG, null, "key");
				// nextText leaves the parser on the key's end tag, so nextTag moves to the value's
				// start tag; a repeated key overwrites the earlier value.
				String key = parser.nextText();
				parser.nextTag();
				dict.put(key, parseValue(parser));
			}
			return dict;
		} else if ("string".equals(tag)) {
			return parser.nextText();
		} else if ("integer".equals(tag)) {
			// trim drops surrounding whitespace; text that is not a whole number throws
			// NumberFormatException.
			return Integer.valueOf(parser.nextText().trim());
		}
		throw new XmlPullParserException("Unsupported plist element <" + tag + ">", parser, null);
	}
}
