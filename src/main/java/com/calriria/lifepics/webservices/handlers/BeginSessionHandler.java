/*
 * A SAX handler that collects the text of a SessionID element into one string and ignores every
 * other element. inSessionID is true only between the start tag and the end tag, so only the text
 * inside them is kept.
 */
package com.calriria.lifepics.webservices.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the session ID from a BeginPartnerSession reply. A reply holding an ErrorInfo instead has
 * no SessionID, so the parsed data stays null.
 */
public class BeginSessionHandler extends DefaultHandler {

	private String sessionID = null;

	private boolean inSessionID = false;

	/**
	 * Read this after parsing has finished. It is null when no SessionID text arrived.
	 */
	public String getParsedData() {
		return this.sessionID;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("SessionID")) {
			this.inSessionID = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("SessionID")) {
			this.inSessionID = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may deliver the text in several chunks, so later chunks are appended.
		String s = new String(ch, start, length);

		// Text outside SessionID, such as whitespace between tags, is dropped.
		if (this.inSessionID) {
			if (this.sessionID == null) {
				this.sessionID = s;
			}
			else this.sessionID += s;
		}
	}

}
