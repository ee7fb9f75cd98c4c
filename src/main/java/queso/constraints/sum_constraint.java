package queso.constraints;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * The weighted sum of w[i] * vars[i] is 0, on bounds: each variable keeps the values that the
 * bounds of the other terms can balance.
 */
public class sum_constraint extends constraint {
    final mid_domain[] variables;
    final int[] weights;

    public sum_constraint(final mid_domain[] vars, final int[] w, final qcsp q) {
        super(vars, q);
        variables = vars;
        weights = w;
    }

    @Override
    public boolean propagate() {
        long min = 0, max = 0;
        for(int i = 0; i < variables.length; ++i) {
            min += term_min(i);
            max += term_max(i);
        }
        if(min > 0 || max < 0)
            return false;
        for(int i = 0; i < variables.length; ++i) {
            final long w = weights[i];
            if(w == 0)
                continue;
            // w * x lies between minus the others' greatest and minus the others' least sum.
            final long low = -(max - term_max(i)), high = -(min - term_min(i));
            final long lb = w > 0 ? -Math.floorDiv(-low, w) : -Math.floorDiv(-high, w);
            final long ub = w > 0 ? Math.floorDiv(high, w) : Math.floorDiv(low, w);
            if(!variables[i].set_lowerbound((int) Math.max(lb, Integer.MIN_VALUE))
               || !variables[i].set_upperbound((int) Math.min(ub, Integer.MAX_VALUE)))
                return false;
        }
        return true;
    }

    long term_min(final int i) {
        final long w = weights[i];
        return w >= 0 ? w * variables[i].lowerbound() : w * variables[i].upperbound();
    }

    long term_max(final int i) {
        final long w = weights[i];
        return w >= 0 ? w * variables[i].upperbound() : w * variables[i].lowerbound();
    }

    /**
       @return true when the bounds fix the sum at 0.
    */
    @Override
    public boolean entailed() {
        long min = 0, max = 0;
        for(int i = 0; i < variables.length; ++i) {
            min += term_min(i);
            max += term_max(i);
        }
        return min == 0 && max == 0;
    }
}
