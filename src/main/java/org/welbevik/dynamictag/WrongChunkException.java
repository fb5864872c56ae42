/*
 * Thrown when an add's chunk key differs from the receiving chunk's key.
 */
package org.welbevik.dynamictag;

import java.io.IOException;

public class WrongChunkException extends IOException {

	private static final long serialVersionUID = 8607625356890236311L;

	public WrongChunkException(String msg) {
		super(msg);
	}
}
