package com.vallero.support;

/**
 * Decodes the Base64 image data the web service sends.
 */
public class Base64 {
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
