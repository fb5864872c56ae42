/*
 * A single shared instance with field "$DEL" and value "!ENTITY_ID!"; the private constructor
 * keeps it the only one.
 */
package org.allenex.schema;

import org.allenex.common.Bytes;

/**
 * Marker term: written for a row, it tells the shard to delete the row's entity id instead of
 * indexing a posting.
 */
public class DeleteEntityIdTerm extends Term {

  public static final String FIELD_NAME = "$DEL";

  private static final DeleteEntityIdTerm INSTANCE = new DeleteEntityIdTerm();

  private DeleteEntityIdTerm() {
    super(FIELD_NAME, "!ENTITY_ID!");
  }

  public static DeleteEntityIdTerm getInstance() {
    return INSTANCE;
  }

  public static boolean isDeleteEntityIdTerm(byte[] term) {
    // Matches only a byte array equal to the singleton's serialized form.
    return Bytes.equals(INSTANCE.toBytes(), term);
  }
}
