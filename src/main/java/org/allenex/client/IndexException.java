/*
 * Marks a failed index write as a remote failure: the code is always REMOTE_ERROR, and the
 * IOException behind it is kept as the cause.
 */
package org.allenex.client;

import java.io.IOException;

import org.allenex.exceptions.ActionException;

/**
 * A failed index write.
 */
public class IndexException extends ActionException {
  private static final long serialVersionUID = -6260925343163862127L;

  public IndexException(String message, IOException cause) {
    super(ErrorCode.REMOTE_ERROR, message, cause);
  }
}
