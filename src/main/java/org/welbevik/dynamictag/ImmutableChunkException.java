/*
 * Thrown for an add to a frozen chunk, signalling the caller to retry.
 */
package org.welbevik.dynamictag;

import java.io.IOException;

/**
 * 
 * immutable的chunk在真正flush之前不会阻塞扩展tag的put，但是会抛异常，需要重试
 * 
 */

public class ImmutableChunkException extends IOException {

	private static final long serialVersionUID = 9194719507763729915L;

	public ImmutableChunkException(String msg) {
		super(msg);
	}
}
