// Stand-in for Realm Java's OrderedCollectionChangeSet: the index ranges of one change of results.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no getDeletions, getInsertions, getChanges or getError, which Realm's change set offers.
 */
public class OrderedCollectionChangeSet {

    /**
     * Realm's enum also has an ERROR state.
     */
    public enum State {
        INITIAL, UPDATE
    }

    public static class Range {
        public final int startIndex;
        public final int length;

        Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }

    private final State state;
    private final Range[] deletions;
    private final Range[] insertions;
    private final Range[] changes;

    OrderedCollectionChangeSet(State state, int[] deletions, int[] insertions, int[] changes) {
        this.state = state;
        this.deletions = ranges(deletions);
        this.insertions = ranges(insertions);
        this.changes = ranges(changes);
    }

    /** Sorted indices as runs: 1, 2, 3, 7 give (1, 3) and (7, 1). */
    private static Range[] ranges(int[] indices) {
        List<Range> ranges = new ArrayList<>();
        int i = 0;
        while (i < indices.length) {
            int j = i;
            while (j + 1 < indices.length && indices[j + 1] == indices[j] + 1) j++;
            ranges.add(new Range(indices[i], j - i + 1));
            i = j + 1;
        }
        return ranges.toArray(new Range[0]);
    }

    public State getState() {
        return state;
    }

    public Range[] getDeletionRanges() {
        return deletions;
    }

    public Range[] getInsertionRanges() {
        return insertions;
    }

    public Range[] getChangeRanges() {
        return changes;
    }
}
