/*
 * Describes one index query: the query text, flags for count-only, sampling and scoring, a
 * weighted-count tag, candidate rows, interest terms, match thresholds and the page size
 * EntityKeySet uses to fetch keys. Instances come from the generic Builder; its self-typed
 * parameters keep the builder's type through chained setters. build checks that the query text is
 * not empty and that a count-only query sets no caching, then copies every field into a new
 * IndexQuery through the protected setters. reset returns the builder to its defaults so it can be
 * reused.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.allenex.common.LemonConstants;
import org.allenex.schema.Term;

public class IndexQuery {

  public static final int DEFAULT_LIMIT = 1000000;
  /**
   * The defaults that reset restores for the two match thresholds.
   */
  public static final int DEFAULT_MINNUMSHOULDMATCH = 0;
  public static final int DEFAULT_MINSCORESHOULDMATCH = 0;

  /**
   * Query text; build rejects null or empty text.
   */
  protected String query;
  private boolean countOnly;
  private boolean sampling;
  /**
   * The raw page size as set; read it through getCaching, which applies the default.
   */
  private int caching;
  private int minimumNumberShouldMatch;
  private float minimumScoreShouldMatch;
  private boolean scoring;
  private String weightedCount;
  private List<byte[]> candidates;

  private List<Term> interestTerms;

  public static IndexQuery.Builder builder() {
    return new IndexQuery.Builder();
  }

  public String getQuery() {
    return query;
  }

  public boolean isCountOnly() {
    return countOnly;
  }

  public boolean isSampling() {
    return sampling;
  }

  public int getCaching() {
    // A count-only query reports 0. Otherwise a non-positive value falls back to
    // LemonConstants.DEFAULT_CACHING, so 0 and -5 both give the default. EntityKeySet's iterator
    // uses this value as its page size.
    if (countOnly) {
      return 0;
    }

    return caching > 0 ? caching : LemonConstants.DEFAULT_CACHING;
  }

  /**
   * Builder fills a new instance through these chaining setters; other code goes through Builder.
   */
  protected IndexQuery setQuery(String query) {
    this.query = query;
    return this;
  }

  protected IndexQuery setCountOnly(boolean countOnly) {
    this.countOnly = countOnly;
    return this;
  }

  protected IndexQuery setSampling(boolean sampling) {
    this.sampling = sampling;
    return this;
  }

  protected IndexQuery setCaching(int caching) {
    this.caching = caching;
    return this;
  }

  protected IndexQuery setInterestTerms(List<Term> interestTerms) {
    this.interestTerms = interestTerms;
    return this;
  }

  protected IndexQuery setMinimumNumberShouldMatch(int minimumNumberShouldMatch) {
    this.minimumNumberShouldMatch = minimumNumberShouldMatch;
    return this;
  }

  protected IndexQuery setMinimumScoreShouldMatch(float minimumScoreShouldMatch) {
    this.minimumScoreShouldMatch = minimumScoreShouldMatch;
    return this;
  }

  protected IndexQuery setScoring(boolean scoring) {
    this.scoring = scoring;
    return this;
  }

  protected IndexQuery setWeightedCount(String weightedCount) {
    this.weightedCount = weightedCount;
    return this;
  }

  protected IndexQuery setCandidates(List<byte[]> candidates) {
    this.candidates = candidates;
    return this;
  }

  public int getMinimumNumberShouldMatch() {
    return minimumNumberShouldMatch;
  }

  public float getMinimumScoreShouldMatch() {
    return minimumScoreShouldMatch;
  }

  public List<Term> getInterestTerms() {
    return interestTerms;
  }

  /**
   * A scored query must be a pure OR; its keys come back in descending score order.
   */
  public boolean isScoring() {
    return scoring;
  }

  /**
   * One tag whose values are numbers, e.g. "qty:*": the count becomes the sum of value times
   * matching entities.
   */
  public String getWeightedCount() {
    return weightedCount;
  }

  /**
   * Entity row keys the query is limited to, or null for no limit.
   */
  public List<byte[]> getCandidates() {
    return candidates;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IndexQuery that = (IndexQuery) o;
    return countOnly == that.countOnly &&
        sampling == that.sampling &&
        caching == that.caching &&
        minimumNumberShouldMatch == that.minimumNumberShouldMatch &&
        Float.compare(that.minimumScoreShouldMatch, minimumScoreShouldMatch) == 0 &&
        Objects.equals(query, that.query) &&
        Objects.equals(interestTerms, that.interestTerms);
  }

  @Override
  public int hashCode() {
    return Objects.hash(query, countOnly, sampling, caching, minimumNumberShouldMatch, minimumScoreShouldMatch,
        interestTerms);
  }

  @Override
  public String toString() {
    return "IndexQuery{" + "query='" + query + '\'' + ", countOnly=" + countOnly + ", sampling=" + sampling +
        ", caching=" + caching + ", minimumNumberShouldMatch=" + minimumNumberShouldMatch + ", minimumScoreShouldMatch="
        + minimumScoreShouldMatch + ", interestTerms=" + interestTerms + '}';
  }

  /**
   * B is the concrete builder type, so chained setters keep it, and Q is the query type build
   * returns.
   */
  public static class Builder<Q extends IndexQuery, B extends Builder<Q, B>> {
    protected String query;
    protected boolean countOnly;
    protected boolean sampling;
    protected int caching;
    protected int minimumNumberShouldMatch;
    protected float minimumScoreShouldMatch;
    protected List<Term> interestTerms;
    protected boolean scoring;
    protected String weightedCount;
    protected List<byte[]> candidates;

    public B setQuery(String queryString) {
      this.query = queryString;
      return getThis();
    }

    public B setCountOnly() {
      this.countOnly = true;
      return getThis();
    }

    public B setCountOnly(boolean countOnly) {
      this.countOnly = countOnly;
      return getThis();
    }

    public B setSampling() {
      this.sampling = true;
      return getThis();
    }

    public B setSampling(boolean sampling) {
      this.sampling = sampling;
      return getThis();
    }

    public B setCaching(int caching) {
      this.caching = caching;
      return getThis();
    }

    public B setMinimumNumberShouldMatch(int minimumNumberShouldMatch) {
      this.minimumNumberShouldMatch = minimumNumberShouldMatch;
      return getThis();
    }

    public B setMinimumScoreShouldMatch(float minimumScoreShouldMatch) {
      this.minimumScoreShouldMatch = minimumScoreShouldMatch;
      return getThis();
    }

    public B setInterestTerms(List<Term> interestTerms) {
      this.interestTerms = interestTerms;
      return getThis();
    }

    public B setScoring() {
      this.scoring = true;
      return getThis();
    }

    public B setWeightedCount(String weightedCount) {
      this.weightedCount = weightedCount;
      return getThis();
    }

    public B setCandidates(List<byte[]> candidates) {
      this.candidates = candidates;
      return getThis();
    }

    public Q build() {
      // build always makes a plain IndexQuery and casts it to Q.
      Preconditions.checkState(!StringUtils.isEmpty(query), "Condition should not be empty");
      if (countOnly) {
        // A count-only query never fetches keys, so any caching set on it fails with
        // IllegalStateException.
        Preconditions.checkState(caching == 0, "Caching should not be set for count only query");
      }

      IndexQuery qr = new IndexQuery();
      qr.setQuery(query)
        .setCountOnly(countOnly)
        .setSampling(sampling)
        .setInterestTerms(interestTerms)
        .setMinimumNumberShouldMatch(minimumNumberShouldMatch)
        .setMinimumScoreShouldMatch(minimumScoreShouldMatch)
        .setScoring(scoring)
        .setWeightedCount(weightedCount)
        .setCandidates(candidates)
        .setCaching(caching);

      return (Q) qr;
    }

    public B reset() {
      // Every field returns to its default, including both thresholds, which go back to the
      // DEFAULT_ constants, both 0.
      query = null;
      countOnly = false;
      sampling = false;
      interestTerms = null;
      scoring = false;
      weightedCount = null;
      candidates = null;
      caching = 0;
      minimumNumberShouldMatch = DEFAULT_MINNUMSHOULDMATCH;
      minimumScoreShouldMatch = DEFAULT_MINSCORESHOULDMATCH;
      return getThis();
    }

    public B getThis() {
      // Unchecked cast; it holds when B is the builder's own class.
      return (B) this;
    }
  }
}
