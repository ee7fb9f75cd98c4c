package queso.constraints;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * GAC-schema on a predicate: the next support of a value is the first tuple of the current
 * domains, holding the value and after the last support found for it, that the predicate accepts.
 */
public class gac_schema_predicate extends gac_schema {
    final predicate_wrapper pred;

    public gac_schema_predicate(final mid_domain[] vars, final qcsp q, final predicate_wrapper p) {
        super(vars, q);
        pred = p;
    }

    /**
       Every tuple before last that holds the value and is still valid was refused when last was
       found, so the enumeration starts after it.
    */
    @Override
    tuple seekNextSupport(final pa assignment, final tuple last) {
        final int z = assignment.vars[0];
        final int[] t;
        if(last == null) {
            t = new int[variables.length];
            for(int i = 0; i < t.length; ++i)
                t[i] = variables[i].lowerbound();
            t[z] = assignment.vals[0];
        } else {
            t = last.vals.clone();
            if(!next(t, z))
                return null;
        }
        // The predicate reads the candidate through a tuple on the same array.
        final tuple candidate = new tuple(t);
        do
            if(pred.predicate(candidate))
                return candidate;
        while(next(t, z));
        return null;
    }

    /**
       Moves t to the least tuple after it over the current domains with t[z] unchanged.
       @return false when there is none.
    */
    boolean next(final int[] t, final int z) {
        // Past a value that has gone, the positions after it start again from their lowest.
        int j = 0;
        while(j < t.length && (j == z || variables[j].is_present(t[j])))
            ++j;
        if(j == t.length)
            j = t.length - 1;
        for(; j >= 0; --j) {
            if(j == z)
                continue;
            final mid_domain v = variables[j];
            int a = t[j] + 1;
            while(a <= v.upperbound() && !v.is_present(a))
                ++a;
            if(a <= v.upperbound()) {
                t[j] = a;
                for(int i = j + 1; i < t.length; ++i)
                    if(i != z)
                        t[i] = variables[i].lowerbound();
                return true;
            }
        }
        return false;
    }
}
