package queso.constraints;

import queso.core.backtrack;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stateful;
import queso.core.stopwatch2;

/**
 * GAC-schema: every value present keeps a current support, a valid tuple of the constraint
 * holding it. A support found for one value is listed under every value it holds (the tuple's
 * next/prev/in_list slots, one per scope position), so it supports them all. When a value goes,
 * the tuples listed under it are dropped; the values left without any listed tuple ask
 * seekNextSupport for a new one and are removed when there is none (a universal value without
 * support fails the constraint). The lists and the last supports are restored on backtrack.
 */
public abstract class gac_schema extends constraint implements stateful {
    /**
       The scope, in tuple order.
    */
    final mid_domain[] variables;

    /**
       Times the seekNextSupport calls.
    */
    public final stopwatch2 sw = new stopwatch2();

    /**
       Number of seekNextSupport calls.
    */
    public long snscount = 0;

    /**
       supports[i][val + offset]: the first of the valid tuples listed under val at position i.
    */
    final tuple[][] supports;

    /**
       last[i][val + offset]: the tuple seekNextSupport last returned for val at position i.
    */
    final tuple[][] last;

    /**
       The one-value assignment handed to seekNextSupport.
    */
    final pa probe = new pa(new int[1], new int[1]);

    final gac_schema_trail trail = new gac_schema_trail();

    protected gac_schema(final mid_domain[] vars, final qcsp q) {
        super(vars, q);
        variables = vars;
        supports = new tuple[vars.length][];
        last = new tuple[vars.length][];
        for(int i = 0; i < vars.length; ++i) {
            supports[i] = new tuple[vars[i].upperbound() + vars[i].offset() + 1];
            last[i] = new tuple[supports[i].length];
        }
    }

    /**
       Finds a valid allowed tuple holding the assignment (one position and its value).
       @param last The tuple this method last returned for the assignment, or null.
       @return A fresh tuple, or null when no valid support is left.
    */
    abstract tuple seekNextSupport(pa assignment, tuple last);

    @Override
    public boolean propagate() {
        // Drop the tuples listed under values that have gone: every listed tuple is then valid.
        for(int i = 0; i < variables.length; ++i) {
            final mid_domain v = variables[i];
            final tuple[] s = supports[i];
            for(int k = 0; k < s.length; ++k)
                while(s[k] != null && !v.is_present(k - v.offset()))
                    unlink(s[k]);
        }
        // A value left with no listed tuple needs a new support. A value removed here holds no
        // listed tuple, so the supports found stay valid and one pass reaches the fixpoint.
        for(int i = 0; i < variables.length; ++i) {
            final mid_domain v = variables[i];
            for(int a = v.lowerbound(); a <= v.upperbound(); ++a) {
                final int k = a + v.offset();
                if(supports[i][k] != null || !v.is_present(a))
                    continue;
                probe.vars[0] = i;
                probe.vals[0] = a;
                sw.start();
                final tuple t = seekNextSupport(probe, last[i][k]);
                sw.end();
                ++snscount;
                if(t == null) {
                    if(!v.remove(a))
                        return false;
                } else {
                    trail.push(gac_schema_trail.LAST, last[i][k], i, k);
                    last[i][k] = t;
                    link(t);
                }
            }
        }
        return true;
    }

    /**
       @return true when every variable is fixed to a tuple found allowed.
    */
    @Override
    public boolean entailed() {
        for(int i = 0; i < variables.length; ++i)
            if(!variables[i].unit())
                return false;
        final tuple t = supports[0][variables[0].lowerbound() + variables[0].offset()];
        return t != null && tuples.valid(t.vals, variables);
    }

    public void add_backtrack_level() {
        trail.add_backtrack_level();
    }

    public void backtrack() {
        trail.backtrack();
    }

    /**
       Sets p[i] to val, restoring the old value on backtrack (subclasses' last-support pointers).
    */
    void set_pointer(final int[] p, final int i, final int val) {
        trail.push(gac_schema_trail.POINTER, p, i, p[i]);
        p[i] = val;
    }

    /**
       @param table A table sorted in lexicographic order.
       @return lists[i][val + offset]: the rows of table with val at position i, in table order.
    */
    int[][][][] value_lists(final int[][] table) {
        final int[][][][] lists = new int[variables.length][][][];
        for(int i = 0; i < variables.length; ++i) {
            final int off = variables[i].offset();
            final int[] count = new int[supports[i].length];
            for(final int[] row : table)
                ++count[row[i] + off];
            lists[i] = new int[count.length][][];
            for(int k = 0; k < count.length; ++k) {
                lists[i][k] = new int[count[k]][];
                count[k] = 0;
            }
            for(final int[] row : table)
                lists[i][row[i] + off][count[row[i] + off]++] = row;
        }
        return lists;
    }

    /**
       Lists t under each of its values, trailed.
    */
    void link(final tuple t) {
        link_untrailed(t);
        trail.push(gac_schema_trail.LINK, t, 0, 0);
    }

    /**
       Takes t off every list it is in, trailed.
    */
    void unlink(final tuple t) {
        unlink_untrailed(t);
        trail.push(gac_schema_trail.UNLINK, t, 0, 0);
    }

    void link_untrailed(final tuple t) {
        for(int w = 0; w < variables.length; ++w) {
            final int k = t.vals[w] + variables[w].offset();
            final tuple head = supports[w][k];
            t.next[w] = head;
            t.prev[w] = null;
            if(head != null)
                head.prev[w] = t;
            supports[w][k] = t;
            t.in_list[w] = true;
        }
    }

    void unlink_untrailed(final tuple t) {
        for(int w = 0; w < variables.length; ++w) {
            assert t.in_list[w];
            if(t.prev[w] == null)
                supports[w][t.vals[w] + variables[w].offset()] = t.next[w];
            else
                t.prev[w].next[w] = t.next[w];
            if(t.next[w] != null)
                t.next[w].prev[w] = t.prev[w];
            t.in_list[w] = false;
        }
    }

    /**
       The undo trail of the lists, the last supports and the subclasses' pointers.
    */
    final class gac_schema_trail extends backtrack {
        static final int LINK = 0, UNLINK = 1, LAST = 2, POINTER = 3;

        Object[] objects = new Object[256];
        int[] kinds = new int[256], xs = new int[256], ys = new int[256];
        int size = 0;

        /**
           Records one change: its kind, the tuple or array, and two ints (see backtrack_item).
        */
        void push(final int kind, final Object o, final int x, final int y) {
            if(size == kinds.length) {
                objects = java.util.Arrays.copyOf(objects, size * 2);
                kinds = java.util.Arrays.copyOf(kinds, size * 2);
                xs = java.util.Arrays.copyOf(xs, size * 2);
                ys = java.util.Arrays.copyOf(ys, size * 2);
            }
            objects[size] = o;
            kinds[size] = kind;
            xs[size] = x;
            ys[size] = y;
            ++size;
            backtrack_increment();
        }

        @Override
        protected void backtrack_item() {
            --size;
            final Object o = objects[size];
            objects[size] = null;
            switch(kinds[size]) {
            case LINK:
                unlink_untrailed((tuple) o);
                break;
            case UNLINK:
                link_untrailed((tuple) o);
                break;
            case LAST:
                last[xs[size]][ys[size]] = (tuple) o;
                break;
            default:
                ((int[]) o)[xs[size]] = ys[size];
            }
        }
    }
}
