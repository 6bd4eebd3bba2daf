/*
 * SAX handler that copies the text of the fResult, Data, SecurityStatus, HasErrors, Errors and
 * EllapsedTime elements into a DataSetF. startElement raises the flag for a recognised tag,
 * characters appends text to every field whose flag is up, and endElement lowers the flag.
 * Matching uses localName, so the parser must be namespace-aware, as ServerRequest sets it up.
 */
package com.vallero.support.server;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerF extends DefaultHandler
{
	private boolean message = false;
	private boolean data =false;
	private boolean securitystatus=false;
	private boolean haserrors=false;
	private boolean errors =false;
	private boolean ellapsedtime =false;
	private DataSetF myParsedFDataSet = new DataSetF();
	
	public DataSetF getParsedFData() {
		return this.myParsedFDataSet;
	}

	@Override
	public void startDocument() throws SAXException {
		// Each parse starts from an empty DataSetF, so getParsedFData returns only the current
		// document's values, and a DataSetF obtained earlier is left unchanged.
		this.myParsedFDataSet = new DataSetF();
	}

	@Override
	public void endDocument() throws SAXException { }

	/** Gets called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Names are compared case-sensitively by local name only, so any prefix such as "soap:" is
		// ignored.
		if (localName.equals("fResult")) {
			this.message = true;}
		
		if (localName.equals("Data")) {
			this.data = true;}
		
		if (localName.equals("SecurityStatus")) {
			this.securitystatus = true;}
		
		if (localName.equals("HasErrors")) {
			this.haserrors = true;}
		
		if (localName.equals("Errors")) {
			this.errors = true;}
		
		if (localName.equals("EllapsedTime")) {
			this.ellapsedtime = true;}
		
	}

	/** Gets called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		if (localName.equals("fResult")) {
			this.message = false;
		}
		if (localName.equals("Data")) {
			this.data = false;
		}
		if (localName.equals("SecurityStatus")) {
			this.securitystatus = false;
		}
		if (localName.equals("HasErrors")) {
			this.haserrors = false;
		}
		if (localName.equals("Errors")) {
			this.errors = false;
		}
		if (localName.equals("EllapsedTime")) {
			this.ellapsedtime = false;
		}
	}

	/** Gets called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char[] ch, int start, int length) {
		// The checks are independent, so text inside nested recognised tags goes to every open
		// one; for <fResult><Data>x</Data></fResult>, both the fResult and Data fields receive x.
		if (this.message) {
			myParsedFDataSet.setMyFResult(new String(ch, start, length));
		}
		if (this.data) {
			myParsedFDataSet.setData(new String(ch, start, length));
		}
		if (this.securitystatus) {
			myParsedFDataSet.setSecurityStatus(new String(ch, start, length));
		}
		if (this.haserrors) {
			myParsedFDataSet.setHasErrors(new String(ch, start, length));
		}
		if (this.errors) {
			myParsedFDataSet.setErrors(new String(ch, start, length));
		}
		if (this.ellapsedtime) {
			myParsedFDataSet.setEllapsedTime(new String(ch, start, length));
		}
	}
}
