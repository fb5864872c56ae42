package org.allenex.client;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Represents a Lemon query request with columns to return.
 */
public class LemonQuery extends IndexQuery {
  /**
   * Keys are column families; a null value means every column of the family, a set means only
   * those qualifiers.
   */
  private Map<byte[], NavigableSet<byte[]>> familyMap;

  LemonQuery() {
  }
 
  void setFamilyMap(Map<byte[], NavigableSet<byte[]>> familyMap) {
    this.familyMap = familyMap;
  }

  public Map<byte[], NavigableSet<byte[]>> getFamilyMap() {
    return familyMap;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    if (!super.equals(o))
      return false;
    LemonQuery that = (LemonQuery) o;
    return Objects.equals(this.familyMap, that.familyMap);
  }

  @Override
  public int hashCode() {
    // Byte array keys hash by identity, so only the family count joins the hash.
    return Objects.hash(super.hashCode(), this.familyMap == null ? 0 : this.familyMap.size());
  }

  public static LemonQuery.Builder builder() {
    return new LemonQuery.Builder();
  }

  /**
   * Lemon Query builder.
   */
  public static class Builder extends IndexQuery.Builder<LemonQuery, Builder> {
    /**
     * BYTES_COMPARATOR makes lookups compare array contents, so a new array with the same bytes
     * finds the same family.
     */
    private Map<byte[], NavigableSet<byte[]>> familyMap = 
        new TreeMap<byte[], NavigableSet<byte[]>>(Bytes.BYTES_COMPARATOR);

    /**
     * Adds all columns within a column family.
     */
    public Builder addFamily(byte[] family) {
      // Drops any qualifier set collected for this family; the null value marks the whole family.
      this.familyMap.remove(family);
      this.familyMap.put(family, null);
      return this;
    }

    /**
     * Adds a column specified by column family and qualifier.
     */
    public Builder addColumn(byte[] family, byte[] qualifier) {
      // After addFamily stored null, this starts a fresh set, so the family narrows to the listed
      // qualifiers.
      NavigableSet<byte[]> set = familyMap.get(family);
      if(set == null) {
        set = new TreeSet<>(Bytes.BYTES_COMPARATOR);
      }
      if (qualifier == null) {
        // A null qualifier is stored as the empty array so the comparator never receives null.
        qualifier = HConstants.EMPTY_BYTE_ARRAY;
      }
      set.add(qualifier);
      familyMap.put(family, set);
      return this;
    }

    /**
     * Builds a Lemon request.
     */
    @Override
    public LemonQuery build() {
      Preconditions.checkState(!StringUtils.isEmpty(this.query), 
          "Condition should not be empty");
      // Count-only queries return no rows, so caching and return columns are refused.
      if (this.countOnly) {
        Preconditions.checkState(this.caching == 0, 
            "Caching should not be set for count only query");
        Preconditions.checkState(this.familyMap.isEmpty(), 
            "Return columns should not be set for count only query");
      }
      LemonQuery lq = new LemonQuery();
      lq.setQuery(this.query)
        .setCountOnly(this.countOnly)
        .setSampling(this.sampling)
        .setInterestTerms(this.interestTerms)
        .setMinimumNumberShouldMatch(this.minimumNumberShouldMatch)
        .setMinimumScoreShouldMatch(this.minimumScoreShouldMatch)
        .setScoring(this.scoring)
        .setWeightedCount(this.weightedCount)
        .setCandidates(this.candidates)
        .setCaching(this.caching);
      // The query takes a copy of the map and its qualifier sets, so a later reset(), addFamily()
      // or addColumn() leaves it unchanged.
      Map<byte[], NavigableSet<byte[]>> copy = new TreeMap<>(Bytes.BYTES_COMPARATOR);
      familyMap.forEach((f, qs) -> copy.put(f, qs == null ? null : new TreeSet<>(qs)));
      lq.setFamilyMap(copy);
      return lq;
    }

    @Override
    public Builder reset() {
      super.reset();
      this.familyMap.clear();
      return getThis();
    }
  }
}
