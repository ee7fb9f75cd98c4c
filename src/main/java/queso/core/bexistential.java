package queso.core;

import gnu.math.IntNum;

import java.util.ArrayList;

import queso.constraints.constraint;

/**
 * An existential integer known only by big-integer bounds. It is not in qcsp.variables: the
 * search never branches on it, propagation fixes it. Bound changes are trailed in its qcsp.
 */
public class bexistential implements intnum_bounds {
    final qcsp q;
    final String name;
    IntNum lb, ub;

    /**
       The constraints on this variable, woken when it changes.
    */
    final ArrayList<constraint> constraints = new ArrayList<constraint>();

    public bexistential(final IntNum lb, final IntNum ub, final qcsp q, final String name) {
        this.lb = lb;
        this.ub = ub;
        this.q = q;
        this.name = name;
    }

    public boolean is_present(final IntNum val) {
        return IntNum.compare(lb, val) <= 0 && IntNum.compare(val, ub) <= 0;
    }

    public boolean unit() {
        return IntNum.compare(lb, ub) == 0;
    }

    public boolean empty() {
        return IntNum.compare(lb, ub) > 0;
    }

    public boolean quant() {
        return false;
    }

    public IntNum lowerbound_intnum() {
        return lb;
    }

    public IntNum upperbound_intnum() {
        return ub;
    }

    public boolean set_lowerbound(final IntNum val) {
        if(IntNum.compare(val, lb) <= 0)
            return true;
        if(IntNum.compare(val, ub) > 0)
            return false;
        q.trail(this);
        lb = val;
        q.wake(constraints);
        return true;
    }

    public boolean set_upperbound(final IntNum val) {
        if(IntNum.compare(val, ub) >= 0)
            return true;
        if(IntNum.compare(val, lb) < 0)
            return false;
        q.trail(this);
        ub = val;
        q.wake(constraints);
        return true;
    }

    public void watch(final constraint c) {
        if(constraints.isEmpty() || constraints.get(constraints.size() - 1) != c)
            constraints.add(c);
    }

    @Override
    public String toString() {
        return name;
    }
}
