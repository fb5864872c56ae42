/*
 * Base for query clauses that sort by their level in the statement tree; position is stored but
 * plays no part in ordering.
 */
package org.allenex.query2;

public abstract class SortableClause<Clause extends SortableClause<Clause>> implements Comparable<Clause> {
    protected short position; //表达式子句位置
    protected short level;    //语句树层级位置

    public short getLevel() {
        return level;
    }

    public short getPosition() {
        return position;
    }

    @Override
    public int compareTo(Clause o) {
        // Both shorts widen to int, so the subtraction cannot overflow; the result orders lower
        // levels first.
        return this.level - o.level;
    }
}
