package queso.core;

import gnu.trove.TIntArrayList;

/**
 * An undo trail by levels. A subclass records its own items and calls backtrack_increment() once
 * per item; backtrack() then undoes the current level's items newest first, one
 * backtrack_item() call per item.
 */
public abstract class backtrack {
    /**
       Number of items recorded in each open level; the first entry is the base level.
    */
    private final TIntArrayList counts = new TIntArrayList();

    public backtrack() {
        counts.add(0);
    }

    public void add_backtrack_level() {
        counts.add(0);
    }

    public void backtrack() {
        final int items = counts.remove(counts.size() - 1);
        for(int a = 0; a < items; ++a)
            backtrack_item();
        if(counts.isEmpty())
            counts.add(0);
    }

    /**
       Counts one more item in the current level.
    */
    protected void backtrack_increment() {
        final int top = counts.size() - 1;
        counts.set(top, counts.get(top) + 1);
    }

    /**
       Undoes the newest item recorded.
    */
    protected abstract void backtrack_item();
}
