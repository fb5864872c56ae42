package org.allenex.client;

import java.util.List;

import org.allenex.exceptions.ActionException;

/**
 * Result returned by Lemon query request.
 */
public interface ResultSet {
  /**
   * Returns the returned entities count of the corresponding query. 
   * This will return Lemon server returned count directly back to 
   * clients.
   */
  int getCount();

  /**
   * Used to get current entities.
   * This method is only used for normal query, count-only query will 
   * not return any EntityEntry. 
   */
  List<EntityEntry> listRows();

  /**
   * Used to list entities by paging.
   * This method is only used for normal query, count-only query will 
   * not return any EntityEntry.
   */
  List<EntityEntry> listRows(int start, int limit) throws ActionException;
}
