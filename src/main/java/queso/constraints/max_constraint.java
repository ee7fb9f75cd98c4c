package queso.constraints;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * vars[n] is the greatest of the other variables, on bounds.
 */
public class max_constraint extends constraint {
    final mid_domain[] variables;
    final int n;

    public max_constraint(final mid_domain[] vars, final int n, final qcsp q) {
        super(vars, q);
        variables = vars;
        this.n = n;
    }

    @Override
    public boolean propagate() {
        final mid_domain m = variables[n];
        int maxlb = Integer.MIN_VALUE, maxub = Integer.MIN_VALUE;
        for(int i = 0; i < variables.length; ++i)
            if(i != n) {
                maxlb = Math.max(maxlb, variables[i].lowerbound());
                maxub = Math.max(maxub, variables[i].upperbound());
            }
        if(!m.set_lowerbound(maxlb) || !m.set_upperbound(maxub))
            return false;
        // Nothing may pass the maximum, and when one variable alone can reach its lower bound,
        // that variable is the maximum.
        int reach = -1, count = 0;
        for(int i = 0; i < variables.length; ++i)
            if(i != n) {
                if(!variables[i].set_upperbound(m.upperbound()))
                    return false;
                if(variables[i].upperbound() >= m.lowerbound()) {
                    reach = i;
                    ++count;
                }
            }
        return count != 1 || variables[reach].set_lowerbound(m.lowerbound());
    }

    /**
       @return true when the maximum is fixed, no variable can pass it and one is fixed to it.
    */
    @Override
    public boolean entailed() {
        final mid_domain m = variables[n];
        if(!m.unit())
            return false;
        boolean reached = false;
        for(int i = 0; i < variables.length; ++i)
            if(i != n) {
                if(variables[i].upperbound() > m.lowerbound())
                    return false;
                reached |= variables[i].lowerbound() == m.lowerbound();
            }
        return reached;
    }
}
