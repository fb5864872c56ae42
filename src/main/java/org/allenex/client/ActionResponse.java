/*
 * Carries the outcome of a client action as a nullable ActionException: a response with no
 * exception is accepted, and one holding an exception is a failure. The static factories build
 * finished responses. The package-private with*Exception setters let client code in this package
 * turn an existing response into a LOCAL_ERROR or REMOTE_ERROR failure later, replacing any
 * earlier exception.
 */
package org.allenex.client;

import java.io.IOException;

import org.allenex.exceptions.ActionException;

/**
 * Outcome of a client action: accepted, or failed with an exception telling whether the failure
 * was local (a bad request) or remote (the cluster).
 */
public class ActionResponse {

  /**
   * Null means accepted; isAccept tests only this field.
   */
  private ActionException exception;

  protected ActionResponse() {
  }

  protected ActionResponse(ActionException exception) {
    this.exception = exception;
  }

  /**
   * Overwrites any earlier exception, so even an accepted response becomes a REMOTE_ERROR failure
   * after this call.
   */
  void withRemoteException(String message, Throwable cause) {
    this.exception = ActionException.remoteException(message, cause);
  }

  void withLocalException(String message) {
    this.exception = ActionException.localException(message);
  }

  public ActionException getException() {
    return exception;
  }

  public boolean isAccept() {
    return exception == null;
  }

  /**
   * Same result as normalResponse: no exception yet, so isAccept is true until a with* setter
   * marks it failed.
   */
  public static ActionResponse newResponse() {
    return new ActionResponse();
  }

  public static ActionResponse normalResponse() {
    return new ActionResponse();
  }

  public static ActionResponse failureResponse(ActionException exception) {
    return new ActionResponse(exception);
  }

  public static ActionResponse localFailureResponse(String message) {
    return new ActionResponse(ActionException.localException(message));
  }

  /**
   * Unlike withRemoteException, which takes any Throwable, the cause here must be an IOException.
   */
  public static ActionResponse remoteFailureResponse(String message, IOException cause) {
    return new ActionResponse(ActionException.remoteException(message, cause));
  }
}
