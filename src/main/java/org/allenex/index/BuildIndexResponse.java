/*
 * Holds the outcome of a build or rebuild index request. A success response carries no exception,
 * and a failure response wraps its cause in a CreateIndexException. The two static factories are
 * shortcuts for the two constructors.
 */
package org.allenex.index;

/**
 * Response of build/rebuild index requests
 */
public class BuildIndexResponse {
  /** Result of the building result */
  private boolean success;
  /** Exception when creating the index */
  private CreateIndexException exception;

  public BuildIndexResponse() {
    this.success = true;
  }

  /**
   * Wraps the given cause in a new CreateIndexException before marking the response failed, so
   * getException returns that wrapper and not the original Throwable.
   */
  public BuildIndexResponse(Throwable exception) {
    this.createException(exception);
    this.success = false;
  }

  public static BuildIndexResponse createFailureResponse(Throwable cause) {
    return new BuildIndexResponse(cause);
  }

  public static BuildIndexResponse createSuccessResponse() {
    return new BuildIndexResponse();
  }

  private void createException(Throwable exception) {
    this.exception = new CreateIndexException(exception);
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public CreateIndexException getException() {
    return exception;
  }

  public void setException(CreateIndexException exception) {
    this.exception = exception;
  }
}
