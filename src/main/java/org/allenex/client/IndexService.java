/*
 * Declares the query and index operations of one entity table's inverted index; index takes one
 * request or a list and answers with a single IndexResponse either way.
 */
package org.allenex.client;

import java.util.List;

/**
 * Index API of one entity table: query its inverted index, and index rows into it. Failures come
 * back inside the returned responses.
 */
public interface IndexService {

  EntityKeySet query(IndexQuery request);

  IndexResponse index(IndexRequest request);

  IndexResponse index(List<IndexRequest> requests);
}
