/*
 * A SAX handler that fills one Order while a reply is parsed. Text inside OrderNumber becomes the
 * order number. An Error element creates an Error whose code, description and message come from
 * its Code, Description and Message children. Boolean flags record which element is open:
 * startElement sets them and endElement clears them. Those three children are read only while
 * inError is set, so elements with those names outside Error are ignored.
 */
package com.calriria.lifepics.webservices.handlers;

import com.calriria.lifepics.webservices.entities.Order;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an Order from a SubmitOrder reply: its order number, or the error the reply holds.
 */
public class OrderHandler extends DefaultHandler {

	private Order order;

	private boolean inOrderNumber = false;

	// stuff for error handling
	private boolean inError = false;
	private boolean inCode = false;
	private boolean inDescription = false;
	private boolean inMessage = false;
	// The current element's text so far. The parser may split it across characters() calls, so
	// the code is taken from the whole of it.
	private StringBuilder text = new StringBuilder();

	/**
	 * The Order exists from the start, so getParsedData never returns null, even for an empty
	 * reply.
	 */
	public OrderHandler() {
		super();
		this.order = new Order();
	}

	public Order getParsedData() {
		return this.order;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Each new element starts with empty text, so the code is parsed from this element's own
		// text only.
		this.text.setLength(0);
		if (localName.equalsIgnoreCase("OrderNumber")) {
			this.inOrderNumber = true;
		} else if (localName.equalsIgnoreCase("Error")) {
			// The Error is created at the start tag, before its children, so the Code, Description
			// and Message branches have an object to write into.
			this.order.Error = new com.calriria.lifepics.webservices.entities.Error();
			this.inError = true;
		} else if (localName.equalsIgnoreCase("Code")) {
			this.inCode = true;
		} else if (localName.equalsIgnoreCase("Description")) {
			this.inDescription = true;
		} else if (localName.equalsIgnoreCase("Message")) {
			this.inMessage = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("OrderNumber")) {
			this.inOrderNumber = false;
		} else if (localName.equalsIgnoreCase("Error")) {
			this.inError = false;
		} else if (localName.equalsIgnoreCase("Code")) {
			this.inCode = false;
		} else if (localName.equalsIgnoreCase("Description")) {
			this.inDescription = false;
		} else if (localName.equalsIgnoreCase("Message")) {
			this.inMessage = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String s = new String(ch, start, length);
		String whole = this.text.append(ch, start, length).toString();

		if (this.inOrderNumber) {
			if (this.order.OrderNumber == null) {
				this.order.OrderNumber = s;
			}
			else this.order.OrderNumber += s;
		}
		else if (this.inError && this.inCode) {
			try {
				// The code is parsed from the accumulated text, not from the chunk. For example,
				// chunks "40" then "4" give "404" and a code of 404. Text that is not a number
				// sets the code to 0.
				this.order.Error.mCode = Integer.parseInt(whole);
			} catch (Exception ex) {
				this.order.Error.mCode = 0;
			}
		} else if (this.inError && this.inDescription) {
			if (this.order.Error.mDescription == null) {
				this.order.Error.mDescription = s;
			}
			else this.order.Error.mDescription += s;
		} else if (this.inError && this.inMessage) {
			if (this.order.Error.mMessage == null) {
				this.order.Error.mMessage = s;
			}
			else this.order.Error.mMessage += s;
		}
	}

}
