package com.vallero.support.server;

import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.xml.sax.InputSource;

/**
 * Wraps the JSON command in the SOAP 1.2 call of the web method f, and hands the parser the body
 * of the answer.
 */
public class WS {
	public static String f_template(String json) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body><f xmlns=\"http://tempuri.org/\"><json>" + TextUtils.htmlEncode(json)
				+ "</json></f></soap12:Body></soap12:Envelope>";
	}

	public static InputSource retrieveInputStream(HttpEntity entity) throws IOException {
		return new InputSource(entity.getContent());
	}
}
