/*
 * Functional contract for turning a query string into a Query tree.
 */
package org.allenex.query2;

@FunctionalInterface
public interface QueryParser {
    Query parse(String query) throws ParseException;
}
