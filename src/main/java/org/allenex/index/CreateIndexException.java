package org.allenex.index;

import java.io.IOException;

/**
 * Exception when creating indices
 */
public class CreateIndexException extends IOException {
  private FailureCode code;

  /**
   * The message is taken from cause.toString(), or is null when the cause is null.
   */
  public CreateIndexException(Throwable cause) {
    super(cause);
  }

  /**
   * TODO: Create failure codes
   */
  public static enum FailureCode {

  }
}
