/*
 * Walks the stream with Android's pull parser and starts a new ServerXMLInfo at each start tag
 * named rootTag. Only the direct children of that element are recorded, with their text trimmed.
 * Elements before the first root element, and elements nested more deeply, are skipped.
 */
package com.synoza.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's answers and the app's info.xml: one ServerXMLInfo per element named rootTag,
 * holding the text of each of its child elements under the child's name (the Config.TAG_* names).
 */
public class XMLParser
{

	public static List<ServerXMLInfo> getInfos(InputStream in, String rootTag) throws XmlPullParserException, IOException
	{
		List<ServerXMLInfo> infos = new ArrayList<ServerXMLInfo>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);

		ServerXMLInfo info = null;
		int rootDepth = 0;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if (event != XmlPullParser.START_TAG)
				continue;
			if (parser.getName().equals(rootTag))
			{
				info = new ServerXMLInfo();
				infos.add(info);
				// Depth of the root element, for example 1 for the document's own root, so its
				// direct children are at depth 2.
				rootDepth = parser.getDepth();
			} else if (info != null && parser.getDepth() == rootDepth + 1)
			{
				// nextText reads the child's text and moves to its end tag; a child that contains
				// further elements makes it throw XmlPullParserException.
				info.put(parser.getName(), parser.nextText().trim());
			}
		}
		return infos;
	}
}
