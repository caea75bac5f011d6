package com.sap.conn.jco.rt;

/**
 * Decodes values of secure destination properties that were stored obfuscated. This code base
 * defines no obfuscated format, so no value is recognised as obfuscated and every value is
 * returned as it is.
 */
final class Obfuscator {

	private Obfuscator() {
	}

	/**
	 * @return the value unchanged, as it is not in a recognised obfuscated form
	 */
	static String decode(String value) {
		return value;
	}
}
