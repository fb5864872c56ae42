package org.allenex.query;

/**
 * SortableClause is used for sorting different queries, which is different from ranking.
 */
public abstract class SortableClause <Clause extends SortableClause <Clause>> implements Comparable<Clause> {
  protected short position;
  protected short level;

  public short getLevel() {
    return this.level;
  }

  public short getPosition() {
    return this.position;
  }

  /**
   * Orders clauses by ascending level.
   */
  @Override
  public int compareTo(Clause o) {
    // Both shorts widen to int, so the difference lies within -65535..65535 and cannot overflow.
    return this.level - o.level;
  }
}
