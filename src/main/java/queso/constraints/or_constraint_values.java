package queso.constraints;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * lit(n) holds exactly when some lit(i), i != n, holds, where lit(i) is vars[i] == values[i], or
 * vars[i] != values[i] where neg[i]. A constant result literal makes a plain clause.
 */
public class or_constraint_values extends constraint {
    final mid_domain[] variables;
    final int[] values;
    final boolean[] negated;
    final int n;

    public or_constraint_values(final mid_domain[] vars, final int[] values, final boolean[] neg,
                                final int n, final qcsp q) {
        super(vars, q);
        variables = vars;
        this.values = values;
        negated = neg;
        this.n = n;
    }

    /**
       @return 1 when lit(i) holds whatever the values left, -1 when it cannot hold, else 0.
    */
    int status(final int i) {
        final mid_domain v = variables[i];
        final int s = v.unit() && v.lowerbound() == values[i] ? 1 : v.is_present(values[i]) ? 0 : -1;
        return negated[i] ? -s : s;
    }

    /**
       Makes lit(i) hold (truth) or fail.
       @return false when that takes the last value or a universal's value.
    */
    boolean set(final int i, final boolean truth) {
        final mid_domain v = variables[i];
        if(truth != negated[i])
            return v.set_lowerbound(values[i]) && v.set_upperbound(values[i]);
        return v.remove(values[i]);
    }

    @Override
    public boolean propagate() {
        int open = 0, last = -1;
        for(int i = 0; i < variables.length; ++i)
            if(i != n) {
                final int s = status(i);
                if(s == 1)
                    return set(n, true);
                if(s == 0) {
                    ++open;
                    last = i;
                }
            }
        if(open == 0)
            return set(n, false);
        final int result = status(n);
        if(result == 1 && open == 1)
            return set(last, true);
        if(result == -1)
            for(int i = 0; i < variables.length; ++i)
                if(i != n && !set(i, false))
                    return false;
        return true;
    }

    /**
       @return true when lit(n) is decided and the other literals already agree with it.
    */
    @Override
    public boolean entailed() {
        boolean some = false, none = true;
        for(int i = 0; i < variables.length; ++i)
            if(i != n) {
                final int s = status(i);
                some |= s == 1;
                none &= s == -1;
            }
        final int result = status(n);
        return result == 1 ? some : result == -1 && none;
    }
}
