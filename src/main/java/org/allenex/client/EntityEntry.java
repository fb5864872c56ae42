/*
 * Holds one entity: a row key and its column values as a family to qualifier to value map of
 * strings. Instances are made only through Builder. Builder groups addColumn calls by family,
 * creating a family's inner map on first use. build hands the builder's own map to the entry
 * without copying it, so later addColumn calls on the same builder also change entries already
 * built.
 */
package org.allenex.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.allenex.common.Bytes;

public class EntityEntry {

  private byte[] row;

  private Map<String, Map<String, String>> columns;

  private EntityEntry(byte[] row, Map<String, Map<String, String>> columns) {
    this.row = row;
    this.columns = columns;
  }

  public byte[] getRow() {
    return row;
  }

  public Map<String, Map<String, String>> getColumns() {
    return columns;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EntityEntry that = (EntityEntry) o;
    // Row keys compare by content through Arrays.equals, not by reference; columns compare as
    // nested maps.
    return Arrays.equals(row, that.row) && Objects.equals(columns, that.columns);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(columns);
    // Arrays.hashCode hashes the row by content, so entries that are equal by equals get the same
    // hash.
    result = 31 * result + Arrays.hashCode(row);
    return result;
  }

  @Override
  public String toString() {
    return "Entity{" + "row:" + Bytes.toString(row) + ", columns:" + columns + '}';
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private byte[] row;

    private Map<String, Map<String, String>> columns = new HashMap<>();

    public Builder() {
    }

    public Builder setRow(byte[] row) {
      this.row = row;
      return this;
    }

    public Builder addColumn(String family, String qualifier, String value) {
      Map<String, String> famMap = columns.get(family);
      if (famMap == null) {
        famMap = new HashMap<>();
        columns.put(family, famMap);
      }

      // A repeated family and qualifier pair replaces the earlier value.
      famMap.put(qualifier, value);
      return this;
    }

    public EntityEntry build() {
      return new EntityEntry(row, columns);
    }
  }
}
