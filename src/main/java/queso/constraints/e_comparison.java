package queso.constraints;

import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * b (0/1, or a constant) holds exactly when vars[0] op vars[1], with op by type: -2 <, -1 <=,
 * 0 ==, 1 >=, 2 >. When b is fixed the relation or its negation is enforced on bounds; when the
 * bounds decide the relation, b is fixed. The same rules as comparison_constraint, kept on int
 * bounds: the job shop posts thousands of these, and the IntNum forms cost it about a tenth of
 * its search speed.
 */
public class e_comparison extends constraint {
    /**
       Relations between a first and a second operand.
    */
    static final int LT = 0, LE = 1, EQ = 2, NE = 3;

    final mid_domain b;

    /**
       The relation b == 1 stands for, its operands, and the same for b == 0.
    */
    final int yes, no;
    final mid_domain yes1, yes2, no1, no2;

    public e_comparison(final mid_domain[] vars, final mid_domain b, final int type,
                        final qcsp q) {
        super(new mid_domain[] {vars[0], vars[1], b}, q);
        this.b = b;
        final mid_domain x = vars[0], y = vars[1];
        // x >= y and x > y are y <= x and y < x; each negation swaps the operands.
        yes = type == 0 ? EQ : type == -2 || type == 2 ? LT : LE;
        no = type == 0 ? NE : yes == LT ? LE : LT;
        yes1 = type > 0 ? y : x;
        yes2 = type > 0 ? x : y;
        no1 = type == 0 ? x : yes2;
        no2 = type == 0 ? y : yes1;
    }

    /**
       @return 1 when a rel c holds whatever the values left, -1 when it cannot hold, else 0.
    */
    static int status(final int rel, final mid_domain a, final mid_domain c) {
        switch(rel) {
        case LT:
            return a.upperbound() < c.lowerbound() ? 1 : a.lowerbound() >= c.upperbound() ? -1 : 0;
        case LE:
            return a.upperbound() <= c.lowerbound() ? 1 : a.lowerbound() > c.upperbound() ? -1 : 0;
        case EQ:
            if(a.unit() && c.unit())
                return a.lowerbound() == c.lowerbound() ? 1 : -1;
            return a.upperbound() < c.lowerbound() || c.upperbound() < a.lowerbound()
                || a.unit() && !c.is_present(a.lowerbound())
                || c.unit() && !a.is_present(c.lowerbound()) ? -1 : 0;
        default:
            return -status(EQ, a, c);
        }
    }

    /**
       Enforces a rel c.
       @return false when that empties a domain or takes a universal's value.
    */
    static boolean enforce(final int rel, final mid_domain a, final mid_domain c) {
        switch(rel) {
        case LT:
            return a.set_upperbound(c.upperbound() - 1) && c.set_lowerbound(a.lowerbound() + 1);
        case LE:
            return a.set_upperbound(c.upperbound()) && c.set_lowerbound(a.lowerbound());
        case EQ:
            return a.set_lowerbound(c.lowerbound()) && a.set_upperbound(c.upperbound())
                && c.set_lowerbound(a.lowerbound()) && c.set_upperbound(a.upperbound());
        default:
            return (!a.unit() || c.remove(a.lowerbound())) && (!c.unit() || a.remove(c.lowerbound()));
        }
    }

    @Override
    public boolean propagate() {
        final int s = status(yes, yes1, yes2);
        if(s == 1 && !b.remove(0) || s == -1 && !b.remove(1))
            return false;
        if(!b.unit())
            return true;
        return b.lowerbound() == 1 ? enforce(yes, yes1, yes2) : enforce(no, no1, no2);
    }

    /**
       @return true when b is fixed and the bounds already satisfy what it stands for.
    */
    @Override
    public boolean entailed() {
        return b.unit() && (b.lowerbound() == 1 ? status(yes, yes1, yes2) : status(no, no1, no2)) == 1;
    }
}
