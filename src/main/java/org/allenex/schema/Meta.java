/*
 * Marker interface with no members for schema metadata types.
 */
package org.allenex.schema;

public interface Meta {
}
