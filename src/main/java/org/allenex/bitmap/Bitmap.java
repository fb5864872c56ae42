/*
 * Wraps a RoaringBitmap of integer ids for one tag and lets reads and writes through only when a
 * state flag and a consistency level allow them. Under STRONG, add and delete change base in place
 * under BASE_LOCK. Under SOFT they queue into delta under UPDATE_LOCK, and mergeChanges replays a
 * snapshot of that queue onto a copy of base and swaps the copy in. State starts null, so nothing
 * is readable or writable until create makes it GREEN or restore makes it YELLOW; applyChangeList
 * or green then promotes it to GREEN.
 */
package org.allenex.bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.StampedLock;

import org.roaringbitmap.RoaringBitmap;

/**
 * RoaringBitmap的封装
 * read and write disabled;
 * mergeChanges;
 */

public class Bitmap {
    private Integer tagID;
    private RoaringBitmap base;
    /**
     * Pending SOFT changes in arrival order: an added id as itself, a deleted id as -id-1. The
     * list is created lazily and replaced by an empty list on each merge.
     */
    private List<Integer> delta;
    /**
     * Read without any lock by the readable and writable checks; volatile so a state set by one
     * thread is seen by the next check in another.
     */
    private volatile State state;
    private ConsistencyLevel consistencyLevel;

    /**
     * BASE_LOCK guards the base reference and in-place STRONG edits; UPDATE_LOCK guards only the
     * delta list, and SOFT writers take only that one.
     */
    private final Lock BASE_LOCK = new ReentrantLock();
    private final Lock UPDATE_LOCK = new ReentrantLock();
    private final StampedLock stampedLock = new StampedLock();

    public enum ConsistencyLevel {
        SOFT,
        STRONG
    }

    public enum State {
        RED,
        YELLOW,
        GREEN;

        /**
         * SOFT also accepts YELLOW, a restored bitmap not yet promoted; STRONG needs GREEN; a null
         * state fails both.
         */
        public static boolean isReadable(ConsistencyLevel consistencyLevel, State state) {
            if(ConsistencyLevel.SOFT.equals(consistencyLevel)) {
                return GREEN == state || YELLOW == state;
            }
            return GREEN == state;
        }

        public static boolean isWritable(State state) {
            return GREEN == state;
        }
    }

    public Bitmap(Integer tagID, ConsistencyLevel consistencyLevel) {
        this.tagID = tagID;
        this.consistencyLevel = consistencyLevel;
    }

    public Integer getTagID() {
        return tagID;
    }

    public ConsistencyLevel getConsistencyLevel() {
        return consistencyLevel;
    }

    /**
     * Returns -1 when base is null, which restore(null) would leave behind.
     */
    public int getCardinality() throws ReadDisabledException {
        if(!State.isReadable(consistencyLevel, state)) {
            throw new ReadDisabledException("Bitmap read is disabled currently");
        }

        BASE_LOCK.lock();
        try {
            if(base == null) {
                return -1;
            }
            return base.getCardinality();
        } finally {
            BASE_LOCK.unlock();
        }
    }

    /**
     * Hands out the live base, not a copy. Under SOFT a merge swaps in a new object, so the caller
     * keeps a fixed view; under STRONG later add and delete change the very object the caller
     * holds.
     */
    public RoaringBitmap getBitmap() throws ReadDisabledException {
        if(!State.isReadable(consistencyLevel, state)) {
            throw new ReadDisabledException("Bitmap read is disabled currently");
        }

        BASE_LOCK.lock();
        try {
            return base;
        } finally {
            BASE_LOCK.unlock();
        }
    }

    /**
     * YELLOW lets SOFT readers in at once but blocks all writes until green or applyChangeList.
     */
    public void restore(RoaringBitmap roaringBitmap) {
        BASE_LOCK.lock();
        try {
            this.base = roaringBitmap;
            state = State.YELLOW;
        } finally {
            BASE_LOCK.unlock();
        }
    }

    public void create() {
        BASE_LOCK.lock();
        try {
            this.base = new RoaringBitmap();
            state = State.GREEN;
        } finally {
            BASE_LOCK.unlock();
        }
    }

    /**
     * 状态迁移
     */
    public void applyChangeList() {
        // Only promotes the state; queued delta entries stay queued until mergeChanges.
        green();
    }



    public boolean isReadable() {
        return State.isReadable(consistencyLevel, state);
    }

    public boolean isWritable() {
        return State.isWritable(state);
    }

    /**
     * 变绿色
     */
    public void green() {

        state = State.GREEN;
    }

    /**
     * Under SOFT the id is only queued, so reads miss it until the next mergeChanges.
     */
    public void add(int tagHost) throws WriteDisabledException {
        if(!State.isWritable(state)) {
            throw new WriteDisabledException("Bitmap is not writable currently. Current state " + state);
        }

        if(ConsistencyLevel.STRONG.equals(consistencyLevel)) {
            BASE_LOCK.lock();
            try{
                base.add(tagHost);
            } finally {
                BASE_LOCK.unlock();
            }
        } else {
            UPDATE_LOCK.lock();
            try {
                if (null == delta) {
                    delta = new ArrayList<>();
                }
                delta.add(tagHost);
            } finally {
                UPDATE_LOCK.unlock();
            }
        }
    }

    public void delete(int tagHost) throws WriteDisabledException {
        if(!State.isWritable(state)) {
            throw new WriteDisabledException("Bitmap is not writable currently. Current state " + state);
        }

        // Under SOFT the deletion is always queued, since an id that was added but not yet merged
        // is not in base.
        boolean contains = base.contains(tagHost);
        if(!contains && ConsistencyLevel.STRONG.equals(consistencyLevel)) {
            return;
        }

        if(ConsistencyLevel.STRONG.equals(consistencyLevel)) {
            BASE_LOCK.lock();
            try{
                base.remove(tagHost);
            } finally {
                BASE_LOCK.unlock();
            }
        } else {
            UPDATE_LOCK.lock();
            try {
                if (null == delta) {
                    delta = new ArrayList<>();
                }
                // deletions are queued as negated values less one, so id 0 queues -1
                delta.add(-tagHost - 1);
            } finally {
                UPDATE_LOCK.unlock();
            }
        }
    }

    /**
     * Swapping delta under UPDATE_LOCK lets writers keep queuing into a fresh list while the
     * snapshot replays with no lock held, and replaying onto a clone leaves readers of the old
     * base untouched. For example, base {} with delta [5, 7, -6] becomes {7}. Under STRONG, or
     * when the state is not GREEN, nothing is merged and queued entries stay where they are.
     */
    public void mergeChanges() {
        if(ConsistencyLevel.STRONG.equals(consistencyLevel)) {
            return;
        }

        if(!State.isWritable(state)) {
            return;
        }

        List<Integer> deltaSnapshot = null;
        UPDATE_LOCK.lock();
        try {
            if (null != delta ) {
                deltaSnapshot = delta;
                delta = new ArrayList<>();
            }
        } finally {
            UPDATE_LOCK.unlock();
        }

        if(null == deltaSnapshot || deltaSnapshot.size() == 0) {
            return;
        }

        RoaringBitmap newBase;
        BASE_LOCK.lock();
        try {
            if(base == null) {
                newBase = new RoaringBitmap();
            } else {
                newBase = base.clone();
            }
        } finally {
            BASE_LOCK.unlock();
        }


        // Entries replay in queue order. Non-negative values add, and the rest remove their
        // negation less one; for example, -6 removes 5.
        for(Integer i : deltaSnapshot) {
            if(i >= 0) {
                newBase.add(i);
            } else {
                int j = -i - 1;
                newBase.remove(j);
            }
        }

        BASE_LOCK.lock();
        try {
            this.base = newBase;
        } finally {
            BASE_LOCK.unlock();
        }
    }

    /**
     * stampedLock is private and nothing here takes its write lock, so the returned stamp is never
     * zero.
     */
    public long getReadStamp() {
        return stampedLock.tryOptimisticRead();
    }

    public void optimize() {

    }

    public void checkpoint() {

    }

    public void restoreFromLatestCheckpoint() {

    }
}
