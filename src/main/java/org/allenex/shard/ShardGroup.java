/*
 * Declares a public class with no fields or methods.
 */
package org.allenex.shard;

public class ShardGroup {
}
