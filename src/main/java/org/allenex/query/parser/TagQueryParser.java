/*
 * Contract for turning a query string into a QueryNode tree, failing with ParseException.
 */
package org.allenex.query.parser;

import org.allenex.query.QueryNode;

public interface TagQueryParser {
    QueryNode parse(String query) throws ParseException;
}
