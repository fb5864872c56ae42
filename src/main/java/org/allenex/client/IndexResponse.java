/*
 * Wraps the outcome of an index call: a success returns one shared instance with no exception, and
 * a failure wraps an IndexException through the parent constructor.
 */
package org.allenex.client;

/**
 * Result or exceptions from executing a index action.
 */
public class IndexResponse extends ActionResponse {

  public static IndexResponse NORMAL_RESPONSE = new IndexResponse();
  
  IndexResponse() {
  }

  IndexResponse(IndexException exception) {
    super(exception);
  }
  
  public static IndexResponse failureResponse(IndexException exception) {
    return new IndexResponse(exception);
  }
  
  public static IndexResponse normalResponse() {
    return NORMAL_RESPONSE;
  }
}
