package queso.constraints;

import gnu.math.IntNum;

import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * b (0/1, or a constant) holds exactly when vars[0] op vars[1] on big-integer bounds, with op by
 * type: 0 ==, 1 >=, 2 <=, 3 !=. When b is fixed the relation or its negation is enforced on
 * bounds; when the bounds decide the relation, b is fixed.
 */
public class comparison_constraint extends constraint {
    /**
       Relations between a first and a second operand.
    */
    static final int LT = 0, LE = 1, EQ = 2, NE = 3;

    final mid_domain b;

    /**
       The relation b == 1 stands for, its operands, and the same for b == 0.
    */
    final int yes, no;
    final intnum_bounds yes1, yes2, no1, no2;

    public comparison_constraint(final intnum_bounds[] vars, final mid_domain b, final int type,
                                 final qcsp q) {
        super(new intnum_bounds[] {vars[0], vars[1], b}, q);
        this.b = b;
        final intnum_bounds x = vars[0], y = vars[1];
        // x >= y is y <= x; each negation of an order swaps the operands.
        yes = type == 0 ? EQ : type == 3 ? NE : LE;
        no = type == 0 ? NE : type == 3 ? EQ : LT;
        yes1 = type == 1 ? y : x;
        yes2 = type == 1 ? x : y;
        no1 = type == 0 || type == 3 ? x : yes2;
        no2 = type == 0 || type == 3 ? y : yes1;
    }

    /**
       @return 1 when a rel c holds whatever the values left, -1 when it cannot hold, else 0.
    */
    static int status(final int rel, final intnum_bounds a, final intnum_bounds c) {
        final IntNum alb = a.lowerbound_intnum(), aub = a.upperbound_intnum();
        final IntNum clb = c.lowerbound_intnum(), cub = c.upperbound_intnum();
        switch(rel) {
        case LT:
            return IntNum.compare(aub, clb) < 0 ? 1 : IntNum.compare(alb, cub) >= 0 ? -1 : 0;
        case LE:
            return IntNum.compare(aub, clb) <= 0 ? 1 : IntNum.compare(alb, cub) > 0 ? -1 : 0;
        case EQ:
            if(a.unit() && c.unit())
                return IntNum.compare(alb, clb) == 0 ? 1 : -1;
            return IntNum.compare(aub, clb) < 0 || IntNum.compare(cub, alb) < 0
                || a.unit() && !c.is_present(alb) || c.unit() && !a.is_present(clb) ? -1 : 0;
        default:
            return -status(EQ, a, c);
        }
    }

    /**
       Enforces a rel c.
       @return false when that empties a domain or takes a universal's value.
    */
    static boolean enforce(final int rel, final intnum_bounds a, final intnum_bounds c) {
        switch(rel) {
        case LT:
            return a.set_upperbound(IntNum.add(c.upperbound_intnum(), -1))
                && c.set_lowerbound(IntNum.add(a.lowerbound_intnum(), 1));
        case LE:
            return a.set_upperbound(c.upperbound_intnum()) && c.set_lowerbound(a.lowerbound_intnum());
        case EQ:
            return a.set_lowerbound(c.lowerbound_intnum()) && a.set_upperbound(c.upperbound_intnum())
                && c.set_lowerbound(a.lowerbound_intnum()) && c.set_upperbound(a.upperbound_intnum());
        default:
            return (!a.unit() || exclude(c, a.lowerbound_intnum()))
                && (!c.unit() || exclude(a, c.lowerbound_intnum()));
        }
    }

    /**
       Takes v from c when it is one of c's bounds (an inner value stays).
    */
    static boolean exclude(final intnum_bounds c, final IntNum v) {
        if(IntNum.compare(c.lowerbound_intnum(), v) == 0)
            return c.set_lowerbound(IntNum.add(v, 1));
        return IntNum.compare(c.upperbound_intnum(), v) != 0 || c.set_upperbound(IntNum.add(v, -1));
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
