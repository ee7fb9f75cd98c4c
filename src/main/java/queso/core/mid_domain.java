package queso.core;

import gnu.math.IntNum;

import java.util.ArrayList;

import queso.constraints.constraint;

/**
 * An integer variable with an explicit domain inside its initial range. Every change is trailed
 * in its qcsp, so qcsp.backtrack() restores it exactly, and wakes the constraints on it.
 */
public abstract class mid_domain extends variable implements intnum_bounds {
    /**
       Minus the initial lower bound: val + offset indexes present.
    */
    final int offset;

    /**
       present[val + offset] says whether val is in the domain; read only between lb and ub.
    */
    final boolean[] present;

    /**
       Current bounds, both present while the domain is not empty, and number of values left.
    */
    int lb, ub, size;

    /**
       A functional variable is not branched on by the search.
    */
    boolean functional = false;

    /**
       The constraints on this variable, woken when it changes.
    */
    public final ArrayList<constraint> constraints = new ArrayList<constraint>();

    mid_domain(final int lb, final int ub, final qcsp q, final String name) {
        super(q, name);
        offset = -lb;
        present = new boolean[ub - lb + 1];
        java.util.Arrays.fill(present, true);
        this.lb = lb;
        this.ub = ub;
        size = ub - lb + 1;
        q.variables.add(this);
    }

    public int lowerbound() {
        return lb;
    }

    public int upperbound() {
        return ub;
    }

    public boolean is_present(final int val) {
        return val >= lb && val <= ub && present[val + offset];
    }

    public boolean unit() {
        return size == 1;
    }

    public boolean empty() {
        return size == 0;
    }

    /**
       @return The number of values now in the domain.
    */
    public int domsize() {
        return size;
    }

    /**
       @return Minus the initial lower bound, so val + offset() indexes the initial range from 0.
    */
    public int offset() {
        return offset;
    }

    /**
       Marks this variable as set by the others: the search gives it its lowest value left.
    */
    public void set_functional() {
        functional = true;
    }

    public boolean is_functional() {
        return functional;
    }

    /**
       Removes every value but val, trailed, and queues this variable's constraints; the caller
       then calls qcsp.propagate().
    */
    public void instantiate(final int val) {
        assert is_present(val) : name + " has no value " + val;
        if(size == 1)
            return;
        q.trail(this, Integer.MIN_VALUE);
        lb = val;
        ub = val;
        size = 1;
        q.wake(constraints);
    }

    /**
       Removes val whatever the quantifier, trailed; the search uses it for values it has tried.
       val must not be the last value.
    */
    public void exclude(final int val) {
        assert is_present(val) && size > 1;
        q.trail(this, val);
        present[val + offset] = false;
        --size;
        if(val == lb)
            while(!present[lb + offset])
                ++lb;
        if(val == ub)
            while(!present[ub + offset])
                --ub;
        q.wake(constraints);
    }

    /**
       Removes val for a constraint.
       @return false, with nothing changed, when val is the last value or the variable is
               universal (a universal value without support makes the problem false).
    */
    public boolean remove(final int val) {
        if(!is_present(val))
            return true;
        if(quant() || size == 1)
            return false;
        exclude(val);
        return true;
    }

    /**
       Removes every value below val for a constraint.
       @return false as for remove.
    */
    public boolean set_lowerbound(final int val) {
        if(val <= lb)
            return true;
        if(val > ub || quant())
            return false;
        q.trail(this, Integer.MIN_VALUE);
        for(int v = lb; v < val; ++v)
            if(present[v + offset])
                --size;
        lb = val;
        while(!present[lb + offset])
            ++lb;
        q.wake(constraints);
        return true;
    }

    /**
       Removes every value above val for a constraint.
       @return false as for remove.
    */
    public boolean set_upperbound(final int val) {
        if(val >= ub)
            return true;
        if(val < lb || quant())
            return false;
        q.trail(this, Integer.MIN_VALUE);
        for(int v = ub; v > val; --v)
            if(present[v + offset])
                --size;
        ub = val;
        while(!present[ub + offset])
            --ub;
        q.wake(constraints);
        return true;
    }

    /**
       Undoes one trailed change: puts back removed (unless Integer.MIN_VALUE) and the old bounds
       and size.
    */
    void restore(final int removed, final int oldlb, final int oldub, final int oldsize) {
        if(removed != Integer.MIN_VALUE)
            present[removed + offset] = true;
        lb = oldlb;
        ub = oldub;
        size = oldsize;
    }

    public boolean is_present(final IntNum val) {
        return val.inIntRange() && is_present(val.intValue());
    }

    public IntNum lowerbound_intnum() {
        return IntNum.make(lb);
    }

    public IntNum upperbound_intnum() {
        return IntNum.make(ub);
    }

    public boolean set_lowerbound(final IntNum val) {
        if(IntNum.compare(val, lb) <= 0)
            return true;
        if(IntNum.compare(val, ub) > 0)
            return false;
        return set_lowerbound(val.intValue());
    }

    public boolean set_upperbound(final IntNum val) {
        if(IntNum.compare(val, ub) >= 0)
            return true;
        if(IntNum.compare(val, lb) < 0)
            return false;
        return set_upperbound(val.intValue());
    }

    public void watch(final constraint c) {
        if(constraints.isEmpty() || constraints.get(constraints.size() - 1) != c)
            constraints.add(c);
    }

    /**
       @return The values left, separated by spaces.
    */
    String values() {
        final StringBuilder sb = new StringBuilder();
        for(int v = lb; v <= ub; ++v)
            if(present[v + offset])
                sb.append(' ').append(v);
        return sb.toString();
    }
}
