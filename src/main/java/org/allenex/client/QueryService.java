package org.allenex.client;

import org.allenex.exceptions.ActionException;

/**
 * Used to operate query related work.
 */
public interface QueryService {
  /**
   * Queries by query conditions.
   */
  ResultSet query(LemonQuery request) throws ActionException;
}
