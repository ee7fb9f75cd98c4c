package queso.core;

import gnu.math.IntNum;

import queso.constraints.constraint;

/**
 * A variable seen through big-integer bounds. Both mid_domain and bexistential are seen this way
 * by product_constraint and comparison_constraint.
 */
public interface intnum_bounds {
    boolean is_present(IntNum val);

    boolean unit();

    boolean empty();

    boolean quant();

    /**
       @return The least value left.
    */
    IntNum lowerbound_intnum();

    /**
       @return The greatest value left.
    */
    IntNum upperbound_intnum();

    /**
       Removes every value below val, trailed.
       @return false, with nothing changed, when that empties the variable or takes a value from
               a universal.
    */
    boolean set_lowerbound(IntNum val);

    /**
       Removes every value above val, trailed.
       @return false as for set_lowerbound.
    */
    boolean set_upperbound(IntNum val);

    /**
       Registers c to be woken whenever this variable changes.
    */
    void watch(constraint c);
}
