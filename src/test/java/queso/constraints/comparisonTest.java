package queso.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
       Posts b <-> x op y on x in xl..xh, y in yl..yh (offsets from base, as bexistentials for the
       comparison types) and b fixed to bval, or open when bval is -1, and checks the result
       against the values that have a support.
    */
    static void check(final int type, final int xl, final int xh, final int yl, final int yh,
                      final int bval) {
        final long base = type >= 10 ? 1000000000000L : 0;
        final qcsp q = new qcsp();
        final mid_domain b = bval < 0 ? new existential(0, 1, q, "b") : new existential(bval, bval, q, "b");
        final intnum_bounds x, y;
        final constraint c;
        if(type < 10) {
            x = new existential(xl, xh, q, "x");
            y = new existential(yl, yh, q, "y");
            c = new e_comparison(new mid_domain[] {(mid_domain) x, (mid_domain) y}, b, type, q);
        } else {
            x = new bexistential(IntNum.make(base + xl), IntNum.make(base + xh), q, "x");
            y = new bexistential(IntNum.make(base + yl), IntNum.make(base + yh), q, "y");
            c = new comparison_constraint(new intnum_bounds[] {x, y}, b, type - 10, q);
        }
        long[] lo = {Long.MAX_VALUE, Long.MAX_VALUE, 2}, hi = {Long.MIN_VALUE, Long.MIN_VALUE, -1};
        for(int vx = xl; vx <= xh; ++vx)
            for(int vy = yl; vy <= yh; ++vy)
                for(int vb = 0; vb <= 1; ++vb)
                    if(b.is_present(vb) && holds(type, vx, vy) == (vb == 1)) {
                        final long[] t = {vx, vy, vb};
                        for(int i = 0; i < 3; ++i) {
                            lo[i] = Math.min(lo[i], t[i]);
                            hi[i] = Math.max(hi[i], t[i]);
                        }
                    }
        final String what = "type " + type + " x " + xl + ".." + xh + " y " + yl + ".." + yh + " b " + bval;
        assertEquals(what, lo[2] <= hi[2], q.establish());
        if(lo[2] > hi[2])
            return;
        // Bounds reasoning is exact on these ranges except for != with neither side fixed.
        final boolean ne = (type == 0 || type == 10) == (b.lowerbound() == 0) || type == 13 && b.lowerbound() == 1;
        final boolean loose = b.unit() && ne && xl < xh && yl < yh;
        final intnum_bounds[] v = {x, y};
        for(int i = 0; i < 2 && !loose; ++i) {
            assertEquals(what, base + lo[i], v[i].lowerbound_intnum().longValue());
            assertEquals(what, base + hi[i], v[i].upperbound_intnum().longValue());
        }
        assertEquals(what, lo[2], b.lowerbound());
        assertEquals(what, hi[2], b.upperbound());
        // Entailed exactly when b is fixed and every pair left agrees with it.
        boolean agree = b.unit();
        for(long vx = lo[0]; vx <= hi[0]; ++vx)
            for(long vy = lo[1]; vy <= hi[1]; ++vy)
                agree &= holds(type, vx, vy) == (b.lowerbound() == 1);
        assertEquals(what, agree, c.entailed());
    }

    @Test
    public void each_type_both_ways_and_decided_by_bounds() {
        final int[] types = {-2, -1, 0, 1, 2, 10, 11, 12, 13};
        for(final int type : types) {
            // b fixed to 1 and to 0: the relation or its negation on overlapping ranges.
            check(type, 2, 6, 0, 4, 1);
            check(type, 2, 6, 0, 4, 0);
            check(type, 3, 3, 0, 3, 0);
            check(type, 3, 3, 3, 6, 1);
            // b open: decided by disjoint or touching ranges, or left open.
            check(type, 5, 6, 0, 4, -1);
            check(type, 0, 1, 3, 4, -1);
            check(type, 0, 3, 3, 4, -1);
            check(type, 2, 2, 2, 2, -1);
            check(type, 2, 6, 0, 4, -1);
            // Fixed and violated.
            check(type, 2, 2, 4, 4, 1);
            check(type, 2, 2, 4, 4, 0);
        }
    }

    @Test
    public void universal_result_or_operand_cannot_lose_a_value() {
        // x in 5..6 > y in 0..4 decides b = 0 for x < y: a universal b fails.
        final qcsp q = new qcsp();
        final mid_domain x = new existential(5, 6, q, "x"), y = new existential(0, 4, q, "y");
        new e_comparison(new mid_domain[] {x, y}, new universal(0, 1, q, "b"), -2, q);
        assertFalse(q.establish());
        // x <= y with y universal in 0..4 and x in 2..6: y may not lose 0 and 1.
        final qcsp r = new qcsp();
        final mid_domain u = new universal(0, 4, r, "y");
        final intnum_bounds[] xy = {new existential(2, 6, r, "x"), u};
        new comparison_constraint(xy, new existential(1, 1, r, "b"), 2, r);
        assertFalse(r.establish());
    }
}
