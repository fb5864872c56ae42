package org.welbevik.schema;

/**
 *         Represents the type for the created Field.
 */
public enum FieldType {

	/**
	 * Each type carries a one-letter code, returned by getV().
	 */
	BOOLEAN('B'), ENUM('E'), DYNAMIC('D'), MACRO('M');

	private char code;

	private FieldType(char code) {
		this.code = code;
	}

	public char getV() {
		return code;
	}

}
