package queso.constraints;

import java.util.Arrays;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * GAC-schema on lists of allowed tuples in lexicographic order: one list per variable-value, or
 * one list of all tuples. The search for a value's next support steps over, at once, every tuple
 * sharing the candidate's prefix up to its first value that has gone (or that differs from the
 * sought value). It starts from the value's last support when that pointer is kept (restored on
 * backtrack), else from the start of the list.
 */
public class nightingaletuples extends gac_schema {
    /**
       All allowed tuples, in lexicographic order.
    */
    final int[][] table;

    /**
       rows[i][val + offset]: the tuples with val at position i; null with one list.
    */
    final int[][][][] rows;

    /**
       pointers[i][val + offset]: the list place of the last support found; null when not kept.
    */
    final int[][] pointers;

    /**
       One list per variable-value, last supports kept.
    */
    public nightingaletuples(final mid_domain[] vars, final qcsp q, final int[][] table) {
        this(vars, q, table, true, true);
    }

    /**
       @param table The allowed tuples; the array is sorted in place.
       @param lists One list per variable-value; false: one list of all tuples.
       @param keep Start from the last support found, restored on backtrack; false: from the start.
    */
    public nightingaletuples(final mid_domain[] vars, final qcsp q, final int[][] table,
                             final boolean lists, final boolean keep) {
        super(vars, q);
        Arrays.sort(table, new TupleComparator2());
        this.table = table;
        rows = lists ? value_lists(table) : null;
        if(keep) {
            pointers = new int[vars.length][];
            for(int i = 0; i < vars.length; ++i)
                pointers[i] = new int[supports[i].length];
        } else
            pointers = null;
    }

    /**
       The allowed tuples are those over the current domains that p accepts.
    */
    public nightingaletuples(final mid_domain[] vars, final qcsp q, final predicate_wrapper p,
                             final boolean lists, final boolean keep) {
        this(vars, q, tuples.pred2table(p, vars), lists, keep);
    }

    @Override
    tuple seekNextSupport(final pa assignment, final tuple last) {
        final int z = assignment.vars[0];
        final int c = assignment.vals[0];
        final int k = c + variables[z].offset();
        final int[][] l = rows == null ? table : rows[z][k];
        int p = pointers == null ? 0 : pointers[z][k];
        while(p < l.length) {
            final int[] row = l[p];
            int j = 0;
            while(j < row.length && (j == z ? row[j] == c : variables[j].is_present(row[j])))
                ++j;
            if(j == row.length) {
                if(pointers != null)
                    set_pointer(pointers[z], k, p);
                return new tuple(row);
            }
            p = skip(l, p, j);
        }
        return null;
    }

    /**
       @return The first place after p in l whose tuple differs from l[p] in positions 0..j.
    */
    static int skip(final int[][] l, final int p, final int j) {
        // Gallop forward while the prefix holds, then halve the last gap.
        int lo = p, hi = p + 1, step = 1;
        while(hi < l.length && same_prefix(l[hi], l[p], j)) {
            lo = hi;
            hi += step;
            step *= 2;
        }
        if(hi > l.length)
            hi = l.length;
        while(hi - lo > 1) {
            final int mid = (lo + hi) >>> 1;
            if(same_prefix(l[mid], l[p], j))
                lo = mid;
            else
                hi = mid;
        }
        return hi;
    }

    static boolean same_prefix(final int[] a, final int[] b, final int j) {
        for(int i = 0; i <= j; ++i)
            if(a[i] != b[i])
                return false;
        return true;
    }
}
