package org.allenex.client;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.allenex.schema.Term;

/**
 * Represents a index request.
 */

public class IndexRequest {
  private byte[] row;
  private List<byte[]> terms;
  private int bytes;
  private boolean unindex;

  /**
   * Only the Builder calls this, after build() has checked the row and the term count; bytes is
   * the summed length of the serialized terms.
   */
  IndexRequest(byte[] row, List<byte[]> terms, int bytes) {
    this.row = row;
    this.terms = terms;
    this.bytes = bytes;
  }

  public byte[] getRow() {
    return row;
  }

  public List<byte[]> getTerms() {
    return terms;
  }
  
  /**
   * Total serialized term length, e.g. two terms of 3 and 5 bytes give 8.
   */
  public int getBytes() {
    return bytes;
  }

  /**
   * True for a request that removes the row's terms instead of adding them.
   */
  public boolean isUnindex() {
    return unindex;
  }

  /**
   * Creates a builder instance to build a index request instance.
   */
  public static IndexRequest.Builder builder() {
    return new IndexRequest.Builder();
  }

  /**
   * Creates a builder instance by specifying the total number of terms. This
   * method will pre-allocate the collection space.
   */
  public static IndexRequest.Builder builder(int terms) {
    return new IndexRequest.Builder(terms);
  }

  /**
   * Index builder used to build an IndexRequest instance.
   */
  public static class Builder {
    private byte[] row;
    private List<byte[]> terms;
    private int bytes;
    private boolean unindex;

    private Builder() {
      this.terms = new ArrayList<>();
    }

    private Builder(int terms) {
      // The count only sets the initial capacity; more terms can still be added.
      this.terms = new ArrayList<>(terms);
    }

    /**
     * Resets all states to default.
     */
    public Builder reset() {
      this.row = null;
      this.terms.clear();
      this.bytes = 0;
      this.unindex = false;
      return this;
    }

    public byte[] getRow() {
      return row;
    }

    public boolean isEmpty() {
      return this.terms.size() == 0;
    }

    /**
     * Sets a row value.
     */
    public Builder setRow(byte[] row) {
      Preconditions.checkArgument(row != null && row.length > 0, 
          "RowKey is empty");
      this.row = row;
      return this;
    }

    public Builder setUnindex(boolean unindex) {
      this.unindex = unindex;
      return this;
    }

    /**
     * Adds a term into this request.
     */
    public Builder addTerm(Term term) {
      Preconditions.checkNotNull(term);
      // a valid term must have field!!
      Preconditions.checkArgument(!StringUtils.isEmpty(term.getField()));
      byte[] termBytes = term.toBytes();
      int tl = termBytes.length;
      Preconditions.checkArgument(tl > 0, "Term is empty");
      // Term length must stay below Short.MAX_VALUE, so 32766 bytes is the longest accepted.
      Preconditions.checkArgument(tl < Short.MAX_VALUE, 
          "Term length " + tl + " is exceeding the maximum length " 
              + Short.MAX_VALUE);
      this.terms.add(termBytes);
      // Runs only after every check passes, so rejected terms never count toward bytes.
      this.bytes += tl;
      return this;
    }

    /**
     * Builds an index request.
     */
    public IndexRequest build() {
      Preconditions.checkNotNull(this.row);
      // This will prevent index a row with zero terms.
      int termCount = this.terms.size();
      Preconditions.checkArgument(termCount > 0, 
          "Terms is empty");
      Preconditions.checkArgument(termCount < Short.MAX_VALUE, 
          "Terms number " + termCount + 
          "is exceeding the maximum number " + Short.MAX_VALUE);
      // The request takes a copy of the terms, so a later reset() or addTerm() leaves it unchanged.
      IndexRequest request = new IndexRequest(row, new ArrayList<>(terms), bytes);
      request.unindex = unindex;
      return request;
    }
  }
}
