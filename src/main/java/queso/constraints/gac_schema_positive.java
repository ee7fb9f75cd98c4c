package queso.constraints;

import java.util.Arrays;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * GAC-schema on a list of allowed tuples. Each value scans its own list of the tuples holding it
 * from the last support it found; those pointers are restored on backtrack.
 */
public class gac_schema_positive extends gac_schema {
    /**
       rows[i][val + offset]: the allowed tuples with val at position i, in lexicographic order.
    */
    final int[][][][] rows;

    /**
       pointers[i][val + offset]: the place in rows[i][val + offset] of the last support found.
    */
    final int[][] pointers;

    /**
       @param table The allowed tuples; the array is sorted in place.
    */
    public gac_schema_positive(final mid_domain[] vars, final qcsp q, final int[][] table) {
        super(vars, q);
        Arrays.sort(table, new TupleComparator2());
        rows = value_lists(table);
        pointers = new int[vars.length][];
        for(int i = 0; i < vars.length; ++i)
            pointers[i] = new int[supports[i].length];
    }

    /**
       The allowed tuples are those over the current domains that p accepts.
    */
    public gac_schema_positive(final mid_domain[] vars, final qcsp q, final predicate_wrapper p) {
        this(vars, q, tuples.pred2table(p, vars));
    }

    @Override
    tuple seekNextSupport(final pa assignment, final tuple last) {
        final int z = assignment.vars[0];
        final int k = assignment.vals[0] + variables[z].offset();
        final int[][] l = rows[z][k];
        for(int p = pointers[z][k]; p < l.length; ++p)
            if(tuples.valid(l[p], variables)) {
                set_pointer(pointers[z], k, p);
                return new tuple(l[p]);
            }
        return null;
    }
}
