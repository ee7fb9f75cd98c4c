/*
 * Tests the Boolean and arithmetic constraints on small hand-worked cases: or_constraint and
 * or_constraint_values with negated literals and a result at a given index, and sum_constraint and
 * max_constraint on bounds. Each case fixes variables inside a backtrack level, checks what
 * propagate prunes and whether entailed holds, then backtracks. Instantiations made outside a
 * level persist and set up the next step, which usually ends in a fixed, violated state where
 * propagate must fail.
 */
package queso.constraints;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

public class logicTest {
    /**
     * True only when v is fixed to val; an open domain that still contains val does not count.
     */
    static boolean is(final mid_domain v, final int val) {
        return v.unit() && v.lowerbound() == val;
    }

    @Test
    public void or_with_negated_literals() {
        // shadow <-> available AND fault, as (shadow == 0) <-> (available == 0 OR fault == 0).
        final qcsp q = new qcsp();
        final mid_domain available = new existential(0, 1, q, "available");
        final mid_domain fault = new universal(0, 1, q, "fault");
        final mid_domain shadow = new existential(0, 1, q, "shadow");
        // The flags negate all three literals and 2 names shadow as the result, giving (shadow ==
        // 0) <-> (available == 0 OR fault == 0).
        final constraint c = new or_constraint(new mid_domain[] {available, fault, shadow},
                                               new boolean[] {true, true, true}, 2, q);
        assertTrue(q.establish() && !c.entailed());
        q.add_backtrack_level();
        available.instantiate(0);
        assertTrue(q.propagate() && is(shadow, 0) && c.entailed());
        q.backtrack();
        // No backtrack level is open here, so available = 1 stays for the rest of this case.
        // shadow keeps both values because it comes after the universal fault and may follow it.
        available.instantiate(1);
        assertTrue(q.propagate() && shadow.domsize() == 2);
        q.add_backtrack_level();
        fault.instantiate(1);
        assertTrue(q.propagate() && is(shadow, 1) && c.entailed());
        q.backtrack();
        // A shadow would need fault = 1 whatever the universal says.
        shadow.instantiate(1);
        assertFalse(q.propagate());
        // nofault <-> no shadow: a shadow forces nofault = 0, nofault = 1 clears every shadow.
        final qcsp r = new qcsp();
        final mid_domain s1 = new existential(0, 1, r, "s1"), s2 = new existential(0, 1, r, "s2");
        final mid_domain nofault = new existential(0, 1, r, "nofault");
        // With the first two flags off and the third on, this reads (nofault == 0) <-> (s1 != 0 OR
        // s2 != 0).
        new or_constraint(new mid_domain[] {s1, s2, nofault}, new boolean[] {false, false, true}, 2, r);
        r.add_backtrack_level();
        s2.instantiate(1);
        // establish makes the first pass over r with s2 already fixed, so the implication to
        // nofault = 0 is checked there.
        assertTrue(r.establish() && is(nofault, 0));
        r.backtrack();
        nofault.instantiate(1);
        assertTrue(r.establish() && is(s1, 0) && is(s2, 0));
    }

    @Test
    public void or_values_and_constant_result() {
        // A clause: shadow != 0 OR begin == 200 OR 1 == 1 is the constant result.
        final qcsp q = new qcsp();
        final mid_domain shadow = new existential(0, 1, q, "shadow");
        final mid_domain begin = new existential(200, 400, q, "begin");
        // Value k is compared with variable k and the flag negates the comparison, so the literals
        // are shadow != 0, begin == 200 and 1 == 1. Result index 2 is the one that is always true,
        // so shadow != 0 OR begin == 200 must hold.
        new or_constraint_values(new mid_domain[] {shadow, begin, new existential(1, 1, q, "1")},
                                 new int[] {0, 200, 1}, new boolean[] {true, false, false}, 2, q);
        // (x != 5) <-> (y == 3).
        final mid_domain x = new existential(3, 7, q, "x"), y = new existential(0, 5, q, "y");
        final constraint c = new or_constraint_values(new mid_domain[] {x, y}, new int[] {5, 3},
                                                      new boolean[] {true, false}, 1, q);
        assertTrue(q.establish());
        q.add_backtrack_level();
        shadow.instantiate(0);
        assertTrue(q.propagate() && is(begin, 200));
        q.backtrack();
        begin.instantiate(300);
        // begin = 300 is set at the base level and falsifies the second literal, so shadow must
        // take its other value, 1.
        assertTrue(q.propagate() && is(shadow, 1));
        y.instantiate(4);
        // y = 4 makes the result y == 3 false, so x != 5 must be false too, and x is fixed to 5.
        assertTrue(q.propagate() && is(x, 5) && c.entailed());
    }

    @Test
    public void sum_and_max_on_bounds() {
        // end - begin - 30 == 0, and 2a - 3b == 0.
        final qcsp q = new qcsp();
        final mid_domain end = new existential(0, 600, q, "end"), begin = new existential(0, 600, q, "begin");
        final mid_domain[] v = {end, begin, new existential(30, 30, q, "30")};
        final constraint s = new sum_constraint(v, new int[] {1, -1, -1}, q);
        final mid_domain a = new existential(-10, 10, q, "a"), b = new existential(1, 10, q, "b");
        new sum_constraint(new mid_domain[] {a, b}, new int[] {2, -3}, q);
        assertTrue(q.establish() && !s.entailed());
        // end = begin + 30 with both in 0..600 gives end at least 30 and begin at most 570.
        assertTrue(end.lowerbound() == 30 && begin.upperbound() == 570);
        // Bounds on 2a == 3b narrow in turns: 3b <= 20 gives b <= 6; then 2a in 3..18 gives a in
        // 2..9; then 3b >= 4 gives b >= 2; then 2a >= 6 gives a >= 3. The upper bounds 9 and 6
        // already agree.
        assertTrue(a.lowerbound() == 3 && a.upperbound() == 9 && b.lowerbound() == 2 && b.upperbound() == 6);
        q.add_backtrack_level();
        begin.instantiate(100);
        assertTrue(q.propagate() && is(end, 130) && s.entailed());
        q.backtrack();
        // Fixed and violated.
        begin.instantiate(100);
        end.instantiate(140);
        // Both are fixed at the base level, and 140 - 100 - 30 is 10, not 0.
        assertFalse(q.propagate());
        // m = max(e1, e2, e3): its bounds, no end above it, one end alone reaching it.
        final qcsp r = new qcsp();
        final mid_domain e1 = new existential(0, 50, r, "e1"), e2 = new existential(10, 20, r, "e2");
        final mid_domain e3 = new existential(5, 90, r, "e3"), m = new existential(0, 80, r, "m");
        final constraint c = new max_constraint(new mid_domain[] {e1, e2, e3, m}, 3, r);
        // m is at least the largest lower bound, e2's 10, and no operand may exceed m's 80, so e3
        // drops to 80.
        assertTrue(r.establish() && m.lowerbound() == 10 && e3.upperbound() == 80 && !c.entailed());
        r.add_backtrack_level();
        m.instantiate(60);
        // With m = 60, e1 stops at 50 and e2 at 20, so only e3 can reach 60 and it is fixed there.
        // e1 keeps 50, since staying below the maximum is allowed.
        assertTrue(r.propagate() && is(e3, 60) && e1.upperbound() == 50 && c.entailed());
        r.backtrack();
        e1.instantiate(20);
        e3.instantiate(30);
        m.instantiate(25);
        // max(20, e2 <= 20, 30) is 30, which cannot equal m = 25.
        assertFalse(r.propagate());
    }
}
