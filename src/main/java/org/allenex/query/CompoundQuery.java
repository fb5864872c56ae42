/*
 * Evaluates a boolean combination of clauses into one RoaringBitmap. It queries each clause's node
 * and folds the results with AND, AND-NOT or OR according to each clause's occur.
 * query(TagBitmapInfo) runs serially. query(TagBitmapInfo, ExecutorService) first remembers the
 * executor; when the clause count exceeds a positive split threshold and all clauses share one
 * MUST or SHOULD occur, it splits the clauses round-robin into sub-queries run on that executor
 * and merges their results with that occur. Nested compound clauses go through an optional
 * LocalQueryCache set by setCache, and a null bitmap from any clause behaves like an empty set.
 */
package org.allenex.query;

import com.google.common.base.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.allenex.query.QueryClause.Occur;
import org.allenex.shard.LocalQueryCache;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;

public class CompoundQuery extends QueryNode {
  private static final Log LOG = LogFactory.getLog(CompoundQuery.class);

  /**
   * Evaluated in list order, and the first clause's bitmap seeds the serial fold.
   */
  private List<QueryClause> clauses;

  /**
   * Zero or negative disables parallel execution. It is set only through the Builder, which leaves
   * it at 0 unless told otherwise.
   */
  private int clauseSplitThreshold;
  /**
   * Null when the builder got no dynamic tags. It is only exposed through getDynamicTags and is
   * not read during evaluation.
   */
  private DynamicTagQuery[] dynamicTags;
  /**
   * Optional; while it is null, queryClause neither reads nor writes cached results.
   */
  private LocalQueryCache cache;
  /**
   * Captured by the first query(info, executor) call and handed to nested clause queries. Later
   * calls with another executor do not replace it.
   */
  private ExecutorService executor;

  public CompoundQuery(List<QueryClause> clauses, DynamicTagQuery[] dynamicTags,
      int clauseSplitThreshold) {
    this.clauses = clauses;
    this.dynamicTags = dynamicTags;
    this.clauseSplitThreshold = clauseSplitThreshold;
  }

  public List<QueryClause> clauses() {
    return clauses;
  }

  public void setCache(LocalQueryCache cache) {
    this.cache = cache;
  }

  /**
   * Collects clauses for a CompoundQuery. The built query has no cache and no executor until
   * setCache or query(info, executor) supplies them.
   */
  public static class Builder {
    private final List<QueryClause> clauses;
    private int clauseSplitThreshold;
    private DynamicTagQuery[] dynamicTags;

    /**
     * A positive size only presizes the list; zero or negative uses the default capacity.
     */
    public Builder(int clauseSize) {
      if (clauseSize > 0) {
        clauses = new ArrayList<QueryClause>(clauseSize);
      } else {
        clauses = new ArrayList<QueryClause>();
      }
    }

    /**
     * The given list is kept rather than copied, so add() appends to the caller's list; null
     * starts an empty list instead.
     */
    public Builder(List<QueryClause> clauses) {
      if (clauses != null) {
        this.clauses = clauses;
      } else {
        this.clauses = new ArrayList<>();
      }
    }

    public Builder setClauseSplitThreshold(int clauseSplitThreshold) {
      this.clauseSplitThreshold = clauseSplitThreshold;
      return this;
    }

    public Builder add(QueryClause clause) {
      clauses.add(clause);
      return this;
    }

    /**
     * Null or empty input leaves dynamicTags null rather than an empty array.
     */
    public Builder setDynamicLoadingTags(List<DynamicTagQuery> dynamicTags) {
      if (dynamicTags == null || dynamicTags.size() == 0) {
        return this;
      }
      this.dynamicTags = dynamicTags.toArray(new DynamicTagQuery[0]);
      return this;
    }

    public CompoundQuery build() {
      return new CompoundQuery(clauses, dynamicTags, clauseSplitThreshold);
    }
  }

  /**
   * Example: with threshold 4, ten clauses that are all MUST give true. Four clauses, a zero
   * threshold or mixed occurs give false.
   */
  private boolean shouldParallelExec() {
    if (clauseSplitThreshold > 0 && clauses.size() > clauseSplitThreshold) {
      return isAllMustOrOROccur();
    } else {
      return false;
    }
  }

  /**
   * True when every clause is MUST. The comparison starts at the second clause, and query() only
   * calls this with two or more clauses.
   */
  private boolean isAllMustOccur() {
    Occur firstOccur = null;
    for (QueryClause clause : clauses) {
      if (firstOccur == null) {
        firstOccur = clause.getOccur();
      } else if (firstOccur != Occur.MUST || firstOccur != clause.getOccur()) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when every clause is SHOULD; query() then returns a plain union of the non-null bitmaps.
   */
  private boolean isAllOROccur() {
    Occur firstOccur = null;
    for (QueryClause clause : clauses) {
      if (firstOccur == null) {
        firstOccur = clause.getOccur();
      } else if (firstOccur != Occur.SHOULD || firstOccur != clause.getOccur()) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when all clauses share one occur that is MUST or SHOULD. A mix or any MUST_NOT rules out
   * splitting, because only AND and OR give the same result when clauses are regrouped into parts.
   */
  private boolean isAllMustOrOROccur() {
    Occur firstOccur = null;
    for (QueryClause clause : clauses) {
      if (firstOccur == null) {
        firstOccur = clause.getOccur();
      } else if ((firstOccur != Occur.MUST && firstOccur != Occur.SHOULD)
          || firstOccur != clause.getOccur()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Deals clauses round-robin into size / threshold + 1 parts. For example, 10 clauses with
   * threshold 4 give 3 parts holding indices {0,3,6,9}, {1,4,7} and {2,5,8}. It is only reached
   * with a positive threshold, so the division is never by zero.
   */
  private List<List<QueryClause>> splitClause() {
    int partNum = clauses.size() / clauseSplitThreshold + 1;
    List<List<QueryClause>> parts = new ArrayList<>(partNum);
    for (int i = 0; i < partNum; i++) {
      parts.add(new ArrayList<QueryClause>());
    }
    for (int index = 0; index < clauses.size(); index++) {
      QueryClause clause = clauses.get(index);
      List<QueryClause> partClauses = parts.get(index % partNum);
      if (partClauses == null) {
        partClauses = new ArrayList<>();
        parts.add(partClauses);
      }
      partClauses.add(clause);
    }
    return parts;
  }

  /**
   * Runs one clause's node with the remembered executor. For a nested CompoundQuery it first asks
   * the cache, and on a miss it stores any non-null result; leaf term queries never touch the
   * cache.
   */
  private RoaringBitmap queryClause(QueryClause clause, TagBitmapInfo tagBitmapInfo)
      throws IOException{
    QueryNode query = clause.getQuery();
    RoaringBitmap result;
    if (cache != null && query instanceof CompoundQuery) {
      CompoundQuery cp = (CompoundQuery) query;
      result = cache.checkAndGetCachedBitmap(cp);
      if (result != null) {
        return result;
      }
    }
    result = query.query(tagBitmapInfo, executor);
    if (result != null && cache != null && query instanceof CompoundQuery) {
      CompoundQuery cp = (CompoundQuery) query;
      cache.checkAndCacheBitmap(cp, result);
    }
    return result;
  }

  @Override
  public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo) throws IOException {
    if (clauses == null || clauses.isEmpty()) {
      return null;
    }
    // Queried before the MUST_NOT check because its bitmap is needed on both paths.
    RoaringBitmap result = queryClause(clauses.get(0), tagBitmapInfo);
    int clauseSize = clauses.size();
    // A leading MUST_NOT has nothing to exclude from yet, so its bitmap is excluded from what the
    // clauses after it match.
    if (clauseSize > 1 && clauses.get(0).getOccur() == Occur.MUST_NOT) {
      // The remainder is built without cache, executor or threshold, so it runs serially. Example:
      // [MUST_NOT a, MUST b, MUST c] yields (b AND c) minus a, and a null remainder stays null.
      return occurBitmap(Occur.MUST_NOT,
          new Builder(clauses.subList(1, clauseSize)).build().query(tagBitmapInfo), result);
    }
    if (clauseSize == 1) {
      return result;
    }
    // Every clause is evaluated before any combining, so nothing short-circuits when an early MUST
    // yields null.
    List<RoaringBitmap> allBitmaps = new ArrayList<>();
    allBitmaps.add(result);
    for (int i = 1; i < clauseSize; i++) {
      QueryClause tClause = clauses.get(i);
      RoaringBitmap clauseResult = queryClause(tClause, tagBitmapInfo);      
      allBitmaps.add(clauseResult);
    }
    // For all-MUST queries the bitmaps are sorted by ascending cardinality with nulls first, so
    // intersections start from the smallest operand. Bitmaps then no longer line up with clauses
    // by index, which the fold tolerates only because every occur is MUST.
    if (isAllMustOccur()) {
      allBitmaps = sortBitmaps(allBitmaps);
    }
    // removeAll with a list holding null strips every null entry before FastAggregation.or merges
    // the remaining bitmaps.
    if (isAllOROccur()) {
      List<RoaringBitmap> removeObject = new ArrayList<>();
      removeObject.add(null);
      allBitmaps.removeAll(removeObject);
      return FastAggregation.or(allBitmaps.iterator());
    }

    // The first clause's occur is not applied unless it is MUST_NOT (see above). Its bitmap seeds
    // the fold, and each later clause is then applied left to right.
    result = allBitmaps.get(0);
    // Bitmap i is paired with the occur of clause i, so this fold relies on the list order
    // matching clauses except in the all-MUST case.
    for (int i = 1; i < allBitmaps.size(); i++) {
      RoaringBitmap bitmap = allBitmaps.get(i);
      result = occurBitmap(clauses.get(i).getOccur(), result, bitmap);
    }
    return result;
  }

  /**
   * Treats null as an empty set: MUST gives null if either side is null, MUST_NOT keeps result
   * when the clause is null, and SHOULD takes the clause bitmap when result is null. Example with
   * result {1,2,3} and clause {2,5}: MUST gives {2}, MUST_NOT gives {1,3}, SHOULD gives {1,2,3,5}.
   * The static RoaringBitmap operations return new bitmaps and leave both inputs unchanged.
   */
  private RoaringBitmap occurBitmap(Occur occur, RoaringBitmap result, RoaringBitmap clauseBitmap) {
    switch (occur) {
      case MUST:
        if (result != null && clauseBitmap != null) {
          result = RoaringBitmap.and(result, clauseBitmap);
        } else {
          result = null;
        }
        break;
      case MUST_NOT:
        if (result == null) {
          result = null;
        } else if (clauseBitmap != null) {
          result = RoaringBitmap.andNot(result, clauseBitmap);
        }
        break;
      case SHOULD:
        if (result == null) {
          result = clauseBitmap;
        } else if (clauseBitmap != null) {
          result = RoaringBitmap.or(result, clauseBitmap);
        }
	break;
      default:
        break;
    }
    return result;
  }

  @Override
  public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo, ExecutorService executor)
      throws IOException {
    if (clauses == null || clauses.isEmpty()) {
      return null;
    }
    // Only the first executor is kept. queryClause reuses it for nested clauses in this and later
    // calls.
    if (this.executor == null) {
      this.executor = executor;
    }
    if (shouldParallelExec() && executor != null) {
      // Each part becomes a fresh CompoundQuery without cache, executor or threshold. Parts
      // therefore run serially inside their own task, and their nested compound results are not
      // cached.
      List<List<QueryClause>> splitClauses = splitClause();
      List<Future<RoaringBitmap>> futures = new ArrayList<>();
      for (List<QueryClause> splitClause : splitClauses) {
        Builder builder = new Builder(splitClause);
        CompoundQuery tmpQuery = builder.build();
        try {
          Future<RoaringBitmap> future =
              executor.submit(() -> tmpQuery.query(tagBitmapInfo));
          futures.add(future);
        } catch (Exception e) {
          // A rejected submission is rethrown as IOException; tasks already submitted are not
          // cancelled.
          LOG.error("Welbevik query parallelly failed" + executor.toString(), e);
          throw new IOException("Welbevik query parallelly failed", e);
        }
      }

      RoaringBitmap result;
      // shouldParallelExec guaranteed that all clauses share this occur, so it is the one used to
      // merge the part results.
      Occur occur = clauses.get(0).getOccur();
      List<RoaringBitmap> tmpResults = new ArrayList<>();
      // Waits for the parts in submission order. The first failure or interrupt is rethrown as
      // IOException, and the remaining futures are not cancelled.
      for (Future<RoaringBitmap> future : futures) {
        try {
          RoaringBitmap tmpResult = future.get();
          tmpResults.add(tmpResult);
        } catch (InterruptedException | ExecutionException e) {
          LOG.error("Error when query in parallel mode.", e);
          throw new IOException("Error when query in parallel mode.", e);
        }
      }
      // Example: three MUST parts returning A, B and C give A AND B AND C, the same as the serial
      // fold because AND ignores grouping and order.
      result = tmpResults.get(0);      
      for (int i = 1; i < tmpResults.size(); i++) {
        RoaringBitmap bitmap = tmpResults.get(i);
        result = occurBitmap(occur, result, bitmap);
      }
      return result;
    } else {
      // Below the threshold or without an executor, the serial path still passes this.executor
      // down to nested clauses.
      return query(tagBitmapInfo);
    }
  }

  public DynamicTagQuery[] getDynamicTags() {
    return dynamicTags;
  }

  /**
   * Walks the clause tree recursively, whatever each clause's occur. It collects enum, boolean and
   * macro term queries, and dynamic ones only when scoreDynamicTag is true; other node types are
   * skipped. It also pushes this node's macroTagBitmaps down to every child, so the whole tree
   * shares them, and the HashSet drops queries that compare equal.
   */
  public Set<TermQuery> getBoostTagQuery(boolean scoreDynamicTag) {
    Set<TermQuery> ret = new HashSet<>();
    if (clauses == null || clauses.isEmpty()) {
      return ret;
    }
    for (QueryClause clause : clauses) {
      QueryNode clauseQuery = clause.getQuery();
      clauseQuery.setMacroTagBitmaps(this.macroTagBitmaps);
      if (clauseQuery instanceof CompoundQuery) {
        CompoundQuery cpQuery = (CompoundQuery) clauseQuery;
        ret.addAll(cpQuery.getBoostTagQuery(scoreDynamicTag));
      } else if (clauseQuery instanceof EnumTagQuery || clauseQuery instanceof BooleanTermQuery
          || clauseQuery instanceof MacroTagQuery) {
        ret.add((TermQuery) clauseQuery);
      } else if (scoreDynamicTag && clauseQuery instanceof DynamicTagQuery) {
        ret.add((TermQuery) clauseQuery);
      }
    }
    return ret;
  }

  /**
   * Sorts the list in place and returns the same list.
   */
  private List<RoaringBitmap> sortBitmaps(List<RoaringBitmap> srcBitmaps) {
    Collections.sort(srcBitmaps, (RoaringBitmap bitmap1, RoaringBitmap bitmap2) -> {
      if (bitmap1 == null && bitmap2 == null) {
        return 0;
      }
      if (bitmap1 == null) {
        return -1;
      } else if (bitmap2 == null) {
        return 1;
      } else {
        Integer cardinality1 = bitmap1.getCardinality();
        Integer cardinality2 = bitmap2.getCardinality();
        return cardinality1.compareTo(cardinality2);
      }
    });
    return srcBitmaps;
  }

  /**
   * Hash and equality depend only on the clause list, so queries differing just in dynamic tags,
   * threshold, cache or executor compare equal.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(clauses);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof CompoundQuery) {
      CompoundQuery other = (CompoundQuery)obj;
      return Objects.equal(clauses, other.clauses);
    }
    return false;
  }
}
