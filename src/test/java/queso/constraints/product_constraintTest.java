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

public class product_constraintTest {
    static void bounds(final intnum_bounds v, final long lb, final long ub) {
        assertEquals(v + " lb", lb, v.lowerbound_intnum().longValue());
        assertEquals(v + " ub", ub, v.upperbound_intnum().longValue());
    }

    @Test
    public void signs_with_zero_and_negative_bounds() {
        // x * y == z, x in -3..6, y in -12..-3: z in 0..9 needs x <= 0 (x = 0 leaves y free).
        final qcsp q = new qcsp();
        final mid_domain x = new existential(-3, 6, q, "x"), y = new existential(-12, -3, q, "y");
        final mid_domain z = new existential(0, 9, q, "z");
        final product_constraint p = new product_constraint(new intnum_bounds[] {x, y, z}, 2,
                                                            IntNum.one(), IntNum.one(), q);
        assertTrue(q.establish());
        bounds(x, -3, 0);
        bounds(y, -12, -3);
        bounds(z, 0, 9);
        assertEquals("product_constraint: 1 * x[-3..0] * y[-12..-3] == 1 * z[0..9]", p.toString());
        assertFalse(p.entailed());
        // z >= 1 rules out x = 0: then z = x * y is at least 3, and y at least -9.
        q.add_backtrack_level();
        assertTrue(z.set_lowerbound(1));
        assertTrue(q.propagate());
        bounds(x, -3, -1);
        bounds(y, -9, -3);
        bounds(z, 3, 9);
        q.backtrack();
        x.instantiate(0);
        assertTrue(q.propagate());
        bounds(z, 0, 0);
        assertTrue(p.entailed());
        // With constants: 3 * a == -2 * c, a in -4..4, c in 1..9: a in -4..-2, c in 3..6.
        final qcsp r = new qcsp();
        final mid_domain a = new existential(-4, 4, r, "a"), c = new existential(1, 9, r, "c");
        new product_constraint(new intnum_bounds[] {a, c}, 1, IntNum.make(3), IntNum.make(-2), r);
        assertTrue(r.establish());
        bounds(a, -4, -2);
        bounds(c, 3, 6);
        // Every value fixed: 3 * -2 != -2 * 6 fails.
        a.instantiate(-2);
        c.instantiate(6);
        assertFalse(r.propagate());
    }

    @Test
    public void big_intnum_bounds_of_the_job_shop() {
        // leftp * afterMax == priorp and priorp >= 100^14 <-> available, up to 100^15.
        final qcsp q = new qcsp();
        final IntNum upb = IntNum.power(IntNum.make(100), 15), upbify = IntNum.power(IntNum.make(100), 14);
        final IntNum after = IntNum.power(IntNum.make(99), 14);
        final bexistential leftp = new bexistential(IntNum.zero(), upb, q, "leftp");
        final bexistential priorp = new bexistential(IntNum.zero(), upb, q, "priorp");
        final bexistential constant = new bexistential(after, after, q, "afterMax");
        new product_constraint(new intnum_bounds[] {leftp, priorp, constant}, 1, IntNum.one(),
                               IntNum.one(), q);
        final mid_domain available = new existential(0, 1, q, "available");
        new comparison_constraint(new intnum_bounds[] {priorp, new bexistential(upbify, upbify, q, "u")},
                                  available, 1, q);
        // phere in 0..100 times leftp gives next, which is at least 1.
        final bexistential phere = new bexistential(IntNum.zero(), IntNum.make(100), q, "phere");
        final bexistential next = new bexistential(IntNum.one(), upb, q, "next");
        new product_constraint(new intnum_bounds[] {leftp, phere, next}, 2, IntNum.one(), IntNum.one(), q);
        assertTrue(q.establish());
        final IntNum most = IntNum.quotient(upb, after);
        assertEquals(most, leftp.upperbound_intnum());
        assertEquals(IntNum.times(most, after), priorp.upperbound_intnum());
        assertEquals(IntNum.one(), leftp.lowerbound_intnum());
        assertEquals(after, priorp.lowerbound_intnum());
        assertEquals(IntNum.one(), phere.lowerbound_intnum());
        assertEquals(IntNum.times(most, 100), next.upperbound_intnum());
        // available = 1 raises leftp to the least that reaches 100^14; the level is undone after.
        q.add_backtrack_level();
        available.instantiate(1);
        assertTrue(q.propagate());
        final IntNum least = IntNum.quotient(upbify, after, gnu.math.Numeric.CEILING);
        assertEquals(least, leftp.lowerbound_intnum());
        assertEquals(IntNum.times(least, after), priorp.lowerbound_intnum());
        q.backtrack();
        assertEquals(IntNum.one(), leftp.lowerbound_intnum());
        // available = 0 caps priorp below 100^14.
        available.instantiate(0);
        assertTrue(q.propagate());
        assertEquals(IntNum.quotient(IntNum.add(upbify, -1), after), leftp.upperbound_intnum());
    }

    @Test
    public void universals_need_every_value() {
        // Exists x in -3..6, forall y in 3..12, exists z in 0..9, x * y == z: only x = 0 works
        // for every y (x = 1 fails at y = 10).
        final qcsp q = new qcsp();
        final mid_domain x = new existential(-3, 6, q, "x"), y = new universal(3, 12, q, "y");
        final mid_domain z = new existential(0, 9, q, "z");
        new product_constraint(new intnum_bounds[] {x, y, z}, 2, IntNum.one(), IntNum.one(), q);
        assertTrue(q.establish());
        bounds(x, 0, 0);
        bounds(z, 0, 0);
        // Forall y in 0..2, exists z in 1..5, y * 1 == z: y = 0 has no support.
        final qcsp r = new qcsp();
        final mid_domain u = new universal(0, 2, r, "u"), one = new existential(1, 1, r, "1");
        new product_constraint(new intnum_bounds[] {u, one, new existential(1, 5, r, "z")}, 2,
                               IntNum.one(), IntNum.one(), r);
        assertFalse(r.establish());
        // Exists v in 4..6, forall u in 1..3, exists w in -2..6, u * w == v: only v = 6 divides
        // by every u, and w is then 6, 3 or 2.
        final qcsp s = new qcsp();
        final mid_domain v = new existential(4, 6, s, "v"), uu = new universal(1, 3, s, "u");
        final mid_domain w = new existential(-2, 6, s, "w");
        new product_constraint(new intnum_bounds[] {uu, w, v}, 2, IntNum.one(), IntNum.one(), s);
        assertTrue(s.establish());
        bounds(v, 6, 6);
        bounds(w, 2, 6);
    }
}
