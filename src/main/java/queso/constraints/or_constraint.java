package queso.constraints;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * lit(n) holds exactly when some lit(i), i != n, holds, where lit(i) is vars[i] == 1, or
 * vars[i] == 0 where neg[i]: or_constraint_values on those values.
 */
public class or_constraint extends or_constraint_values {
    public or_constraint(final mid_domain[] vars, final boolean[] neg, final int n, final qcsp q) {
        super(vars, values(neg), new boolean[vars.length], n, q);
    }

    static int[] values(final boolean[] neg) {
        final int[] values = new int[neg.length];
        for(int i = 0; i < neg.length; ++i)
            values[i] = neg[i] ? 0 : 1;
        return values;
    }
}
