/*
 * Declares QueryExecutor as an empty class with no members.
 */
package org.allenex.shard;

public class QueryExecutor {}
