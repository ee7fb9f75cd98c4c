package queso.constraints;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * GAC on a table: a value stays while some tuple of the table holding it has all its values
 * present. An existential value without such a tuple is removed; a universal one fails the
 * constraint.
 */
public class table_constraint extends constraint {
    final mid_domain[] variables;
    final table_predicate table;

    public table_constraint(final mid_domain[] vars, final qcsp q, final table_predicate p) {
        super(vars, q);
        variables = vars;
        table = p;
    }

    @Override
    public boolean propagate() {
        final boolean[][] supported = new boolean[variables.length][];
        for(int i = 0; i < variables.length; ++i)
            supported[i] = new boolean[variables[i].upperbound() - variables[i].lowerbound() + 1];
        for(final int[] t : table.table)
            if(tuples.valid(t, variables))
                for(int i = 0; i < t.length; ++i)
                    supported[i][t[i] - variables[i].lowerbound()] = true;
        for(int i = 0; i < variables.length; ++i) {
            final mid_domain v = variables[i];
            final int lb = v.lowerbound();
            for(int a = lb; a <= v.upperbound(); ++a)
                if(v.is_present(a) && !supported[i][a - lb] && !v.remove(a))
                    return false;
        }
        return true;
    }

    /**
       @return true when every variable is fixed to a tuple of the table.
    */
    @Override
    public boolean entailed() {
        final int[] t = new int[variables.length];
        for(int i = 0; i < variables.length; ++i) {
            if(!variables[i].unit())
                return false;
            t[i] = variables[i].lowerbound();
        }
        return table.predicate(new tuple(t));
    }
}
