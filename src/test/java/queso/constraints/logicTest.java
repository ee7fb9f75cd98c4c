package queso.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

public class logicTest {
    @Test
    public void or_with_negated_literals() {
        // shadow <-> available AND fault, as (shadow == 0) <-> (available == 0 OR fault == 0).
        final qcsp q = new qcsp();
        final mid_domain available = new existential(0, 1, q, "available");
        final mid_domain fault = new universal(0, 1, q, "fault");
        final mid_domain shadow = new existential(0, 1, q, "shadow");
        final boolean[] neg = {true, true, true};
        final constraint c = new or_constraint(new mid_domain[] {available, fault, shadow}, neg, 2, q);
        assertTrue(q.establish());
        assertFalse(c.entailed());
        q.add_backtrack_level();
        available.instantiate(0);
        assertTrue(q.propagate());
        assertTrue(shadow.unit() && shadow.lowerbound() == 0 && c.entailed());
        q.backtrack();
        available.instantiate(1);
        assertTrue(q.propagate());
        assertEquals(2, shadow.domsize());
        q.add_backtrack_level();
        fault.instantiate(1);
        assertTrue(q.propagate());
        assertTrue(shadow.unit() && shadow.lowerbound() == 1 && c.entailed());
        q.backtrack();
        // A shadow would need fault = 1 whatever the universal says.
        shadow.instantiate(1);
        assertFalse(q.propagate());
    }

    @Test
    public void or_with_constant_result_is_a_clause() {
        // {not shadow, slt1, slt2} with a constant 1 result.
        final qcsp q = new qcsp();
        final mid_domain shadow = new existential(0, 1, q, "shadow");
        final mid_domain slt1 = new existential(0, 1, q, "slt1");
        final mid_domain slt2 = new existential(0, 1, q, "slt2");
        final mid_domain one = new existential(1, 1, q, "1");
        final constraint c = new or_constraint(new mid_domain[] {shadow, slt1, slt2, one},
                                               new boolean[] {true, false, false, false}, 3, q);
        assertTrue(q.establish());
        shadow.instantiate(1);
        slt1.instantiate(0);
        assertTrue(q.propagate());
        assertTrue(slt2.unit() && slt2.lowerbound() == 1 && c.entailed());
        // nofault <-> no shadow: a shadow forces nofault = 0, nofault = 1 clears every shadow.
        final qcsp r = new qcsp();
        final mid_domain s1 = new existential(0, 1, r, "s1"), s2 = new existential(0, 1, r, "s2");
        final mid_domain nofault = new existential(0, 1, r, "nofault");
        new or_constraint(new mid_domain[] {s1, s2, nofault}, new boolean[] {false, false, true}, 2, r);
        r.add_backtrack_level();
        s2.instantiate(1);
        assertTrue(r.establish());
        assertEquals(0, nofault.upperbound());
        r.backtrack();
        nofault.instantiate(1);
        assertTrue(r.establish());
        assertTrue(s1.upperbound() == 0 && s2.upperbound() == 0);
    }

    @Test
    public void or_values_with_negated_literal() {
        // shadow != 0 OR begin == 200, a clause; and (x != 5) <-> (y == 3).
        final qcsp q = new qcsp();
        final mid_domain shadow = new existential(0, 1, q, "shadow");
        final mid_domain begin = new existential(200, 400, q, "begin");
        final mid_domain one = new existential(1, 1, q, "1");
        new or_constraint_values(new mid_domain[] {shadow, begin, one}, new int[] {0, 200, 1},
                                 new boolean[] {true, false, false}, 2, q);
        final mid_domain x = new existential(3, 7, q, "x"), y = new existential(0, 5, q, "y");
        final constraint c = new or_constraint_values(new mid_domain[] {x, y}, new int[] {5, 3},
                                                      new boolean[] {true, false}, 1, q);
        assertTrue(q.establish());
        q.add_backtrack_level();
        shadow.instantiate(0);
        assertTrue(q.propagate());
        assertTrue(begin.unit() && begin.lowerbound() == 200);
        q.backtrack();
        begin.instantiate(300);
        assertTrue(q.propagate());
        assertEquals(1, shadow.lowerbound());
        y.instantiate(4);
        assertTrue(q.propagate());
        assertTrue(x.unit() && x.lowerbound() == 5 && c.entailed());
    }

    @Test
    public void sum_and_max_on_bounds() {
        // end - begin - 30 == 0, then 2a - 3b == 0.
        final qcsp q = new qcsp();
        final mid_domain end = new existential(0, 600, q, "end"), begin = new existential(0, 600, q, "begin");
        final mid_domain d = new existential(30, 30, q, "30");
        final constraint s = new sum_constraint(new mid_domain[] {end, begin, d}, new int[] {1, -1, -1}, q);
        final mid_domain a = new existential(-10, 10, q, "a"), b = new existential(1, 10, q, "b");
        new sum_constraint(new mid_domain[] {a, b}, new int[] {2, -3}, q);
        assertTrue(q.establish());
        assertTrue(end.lowerbound() == 30 && begin.upperbound() == 570 && !s.entailed());
        assertTrue(a.lowerbound() == 3 && a.upperbound() == 9 && b.lowerbound() == 2 && b.upperbound() == 6);
        begin.instantiate(100);
        assertTrue(q.propagate());
        assertTrue(end.unit() && end.lowerbound() == 130 && s.entailed());
        // max of three ends: the maximum's bounds, no end above it, one end alone reaching it.
        final qcsp r = new qcsp();
        final mid_domain e1 = new existential(0, 50, r, "e1"), e2 = new existential(10, 20, r, "e2");
        final mid_domain e3 = new existential(5, 90, r, "e3"), m = new existential(0, 80, r, "m");
        final constraint c = new max_constraint(new mid_domain[] {e1, e2, e3, m}, 3, r);
        assertTrue(r.establish());
        assertTrue(m.lowerbound() == 10 && e3.upperbound() == 80 && !c.entailed());
        r.add_backtrack_level();
        m.instantiate(60);
        assertTrue(r.propagate());
        assertTrue(e3.unit() && e3.lowerbound() == 60 && e1.upperbound() == 50 && c.entailed());
        r.backtrack();
        // Fixed and violated: 30 + 5 != 40, max(20, 30) != 25.
        e1.instantiate(20);
        e3.instantiate(30);
        m.instantiate(25);
        assertFalse(r.propagate());
        final qcsp t = new qcsp();
        final mid_domain[] v = {new existential(40, 40, t, "e"), new existential(30, 30, t, "b"),
                                new existential(5, 5, t, "d")};
        new sum_constraint(v, new int[] {1, -1, -1}, t);
        assertFalse(t.establish());
    }
}
