/*
 * Wraps any Reader passed to setInput in a StoppableXmlReader, so the parse can be stopped through
 * that class's static flag.
 */
package com.welmedex.android.utils;

import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class StoppableXmlParser extends KXmlParser {
	@Override
	public void setInput(Reader reader) throws XmlPullParserException {
		super.setInput(new StoppableXmlReader(reader));
	}
}
