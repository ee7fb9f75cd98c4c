package queso.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gnu.math.IntNum;

import org.junit.Test;

import queso.core.bexistential;
import queso.core.existential;
import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

public class comparisonTest {
    /** x op y for e_comparison's types -2..2 and, shifted by 10, comparison's types 0..3. */
    static boolean holds(final int type, final long x, final long y) {
        switch(type) {
        case -2: return x < y;
        case -1: case 12: return x <= y;
        case 0: case 10: return x == y;
        case 1: case 11: return x >= y;
        case 2: return x > y;
        default: return x != y;
        }
    }

    /**
       Posts b <-> x op y (bexistentials near 10^12 for comparison's types), b fixed to bval or
       open (-1); checks bounds, b and entailed() against the supported values.
    */
    static void check(final int type, final int xl, final int xh, final int yl, final int yh,
                      final int bval) {
        final long base = type >= 10 ? 1000000000000L : 0;
        final qcsp q = new qcsp();
        final mid_domain b = bval < 0 ? new existential(0, 1, q, "b") : new existential(bval, bval, q, "b");
        final intnum_bounds[] v = new intnum_bounds[2];
        final constraint c;
        if(type < 10) {
            final mid_domain[] m = {new existential(xl, xh, q, "x"), new existential(yl, yh, q, "y")};
            c = new e_comparison(m, b, type, q);
            v[0] = m[0];
            v[1] = m[1];
        } else {
            v[0] = new bexistential(IntNum.make(base + xl), IntNum.make(base + xh), q, "x");
            v[1] = new bexistential(IntNum.make(base + yl), IntNum.make(base + yh), q, "y");
            c = new comparison_constraint(v, b, type - 10, q);
        }
        final long[] lo = {Long.MAX_VALUE, Long.MAX_VALUE, 2}, hi = {Long.MIN_VALUE, Long.MIN_VALUE, -1};
        for(int x = xl; x <= xh; ++x)
            for(int y = yl; y <= yh; ++y)
                for(int z = 0; z <= 1; ++z)
                    if(b.is_present(z) && holds(type, x, y) == (z == 1))
                        for(int i = 0; i < 3; ++i) {
                            final long t = i == 0 ? x : i == 1 ? y : z;
                            lo[i] = Math.min(lo[i], t);
                            hi[i] = Math.max(hi[i], t);
                        }
        final String what = "type " + type + " x " + xl + ".." + xh + " y " + yl + ".." + yh + " b " + bval;
        assertEquals(what, lo[2] <= hi[2], q.establish());
        if(lo[2] > hi[2])
            return;
        assertEquals(what, lo[2], b.lowerbound());
        assertEquals(what, hi[2], b.upperbound());
        // Bounds are exact here but for != with neither side fixed.
        final boolean ne = (type == 0 || type == 10) == (hi[2] == 0) || type == 13 && lo[2] == 1;
        for(int i = 0; i < 2 && !(ne && lo[2] == hi[2] && xl < xh && yl < yh); ++i) {
            assertEquals(what, base + lo[i], v[i].lowerbound_intnum().longValue());
            assertEquals(what, base + hi[i], v[i].upperbound_intnum().longValue());
        }
        // Entailed exactly when b is fixed and every pair left agrees with it.
        boolean agree = b.unit();
        for(long x = lo[0]; x <= hi[0]; ++x)
            for(long y = lo[1]; y <= hi[1]; ++y)
                agree &= holds(type, x, y) == (hi[2] == 1);
        assertEquals(what, agree, c.entailed());
    }

    @Test
    public void each_type_both_ways_and_decided_by_bounds() {
        for(final int type : new int[] {-2, -1, 0, 1, 2, 10, 11, 12, 13}) {
            // b fixed: the relation or its negation, also with one side fixed.
            for(int bval = 0; bval <= 1; ++bval) {
                check(type, 2, 6, 0, 4, bval);
                check(type, 3, 3, 0, 3, bval);
                check(type, 3, 3, 3, 6, bval);
                check(type, 2, 2, 4, 4, bval);
            }
            // b open: decided by disjoint, touching or equal fixed ranges, or left open.
            check(type, 5, 6, 0, 4, -1);
            check(type, 0, 1, 3, 4, -1);
            check(type, 0, 3, 3, 4, -1);
            check(type, 2, 2, 2, 2, -1);
            check(type, 2, 6, 0, 4, -1);
        }
    }

    @Test
    public void universal_result_or_operand_cannot_lose_a_value() {
        // x in 5..6 > y in 0..4 decides b = 0 for x < y: a universal b fails.
        final qcsp q = new qcsp();
        final mid_domain[] xy = {new existential(5, 6, q, "x"), new existential(0, 4, q, "y")};
        new e_comparison(xy, new universal(0, 1, q, "b"), -2, q);
        assertFalse(q.establish());
        // x in 2..6 <= y universal in 0..4: y may not lose 0 and 1.
        final qcsp r = new qcsp();
        final intnum_bounds[] uv = {new existential(2, 6, r, "x"), new universal(0, 4, r, "y")};
        new comparison_constraint(uv, new existential(1, 1, r, "b"), 2, r);
        assertFalse(r.establish());
    }
}
