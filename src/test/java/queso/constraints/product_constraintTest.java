/*
 * Tests product_constraint, which post builds as c1 times the product of every operand except
 * v[xi], equal to c2 times v[xi], as the toString check shows. The cases cover sign reasoning with
 * zero and negative bounds, coefficients, bounds far beyond long held as IntNum, and quantified
 * operands where a universal must keep every value. One test runs the random harnesses
 * product_constraint_test3 and product_constraint_test4. Expected bounds are worked out by hand
 * and checked after establish, and after propagate inside backtrack levels.
 */
package queso.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.math.IntNum;
import gnu.math.Numeric;

import org.junit.Test;

import queso.core.bexistential;
import queso.core.existential;
import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

public class product_constraintTest {
    /**
     * Compares the bounds through their IntNum forms converted to long, so it is used only on
     * variables whose bounds fit in a long.
     */
    static void bounds(final intnum_bounds v, final long lb, final long ub) {
        assertEquals(v + " lb", lb, v.lowerbound_intnum().longValue());
        assertEquals(v + " ub", ub, v.upperbound_intnum().longValue());
    }

    static product_constraint post(final qcsp q, final int xi, final int c1, final int c2,
                                   final intnum_bounds... v) {
        // xi indexes the operand that stands alone on the right side; with xi = 2 over x, y, z
        // this is c1 * x * y == c2 * z.
        return new product_constraint(v, xi, IntNum.make(c1), IntNum.make(c2), q);
    }

    @Test
    public void harnesses_agree_with_sqgac() {
        for(int i = 0; i < 4; ++i) {
            // Each pass runs one random problem per harness, four passes in all.
            new product_constraint_test3().test_random_prob();
            new product_constraint_test4().test_random_prob();
        }
    }

    @Test
    public void signs_with_zero_and_negative_bounds() {
        // x * y == z, x in -3..6, y in -12..-3, z in 0..9: x <= 0, and x = 0 leaves y free.
        final qcsp q = new qcsp();
        final mid_domain x = new existential(-3, 6, q, "x"), y = new existential(-12, -3, q, "y");
        final mid_domain z = new existential(0, 9, q, "z");
        final product_constraint p = post(q, 2, 1, 1, x, y, z);
        assertTrue(q.establish() && !p.entailed());
        // y is negative and z is not, so x must be at most 0. y and z keep their bounds because x
        // = 0 supports any y, and x = -3 with y = -3 reaches z = 9.
        assertEquals("product_constraint: 1 * x[-3..0] * y[-12..-3] == 1 * z[0..9]", p.toString());
        // z >= 1 rules out x = 0: then z is at least 3 and y at least -9.
        q.add_backtrack_level();
        assertTrue(z.set_lowerbound(1) && q.propagate());
        bounds(x, -3, -1);
        bounds(y, -9, -3);
        bounds(z, 3, 9);
        q.backtrack();
        x.instantiate(0);
        // x = 0 makes the product 0 whatever y is, so z is fixed to 0 and the constraint holds for
        // every remaining y.
        assertTrue(q.propagate() && p.entailed());
        bounds(z, 0, 0);
        // 3 * a == -2 * c, a in -4..4, c in 1..9; fixed and violated at 3 * -2 != -2 * 6.
        final qcsp r = new qcsp();
        final mid_domain a = new existential(-4, 4, r, "a"), c = new existential(1, 9, r, "c");
        post(r, 1, 3, -2, a, c);
        assertTrue(r.establish());
        // -2c in -18..-2 caps 3a at -2, so a <= -1. Then -2c in -12..-3 gives c in 2..6. Then 3a
        // <= -4 gives a <= -2, and -2c <= -6 gives c >= 3, where the bounds settle.
        bounds(a, -4, -2);
        bounds(c, 3, 6);
        a.instantiate(-2);
        c.instantiate(6);
        assertFalse(r.propagate());
    }

    @Test
    public void big_intnum_bounds_of_the_job_shop() {
        // leftp * 99^14 == priorp, priorp >= 100^14 <-> available, leftp * phere == next >= 1.
        final qcsp q = new qcsp();
        final IntNum upb = IntNum.power(IntNum.make(100), 15), upbify = IntNum.power(IntNum.make(100), 14);
        final IntNum after = IntNum.power(IntNum.make(99), 14), most = IntNum.quotient(upb, after);
        final bexistential leftp = new bexistential(IntNum.zero(), upb, q, "leftp");
        final bexistential priorp = new bexistential(IntNum.zero(), upb, q, "priorp");
        // xi = 1 makes priorp the lone right-hand operand: leftp * afterMax == priorp.
        post(q, 1, 1, 1, leftp, priorp, new bexistential(after, after, q, "afterMax"));
        final mid_domain available = new existential(0, 1, q, "available");
        // Type 1 links available to priorp >= 100^14 in both directions.
        new comparison_constraint(new intnum_bounds[] {priorp, new bexistential(upbify, upbify, q, "u")},
                                  available, 1, q);
        final bexistential phere = new bexistential(IntNum.zero(), IntNum.make(100), q, "phere");
        final bexistential next = new bexistential(IntNum.one(), upb, q, "next");
        // next >= 1 forces leftp and phere to be at least 1, which is why priorp's lower bound
        // comes out as one afterMax.
        post(q, 2, 1, 1, leftp, phere, next);
        assertTrue(q.establish());
        // leftp is at most floor(100^15 / 99^14), so that priorp stays within 100^15. priorp is
        // then at most that times 99^14, and next at most that times phere's 100.
        assertEquals(most, leftp.upperbound_intnum());
        assertEquals(IntNum.times(most, after), priorp.upperbound_intnum());
        assertEquals(after, priorp.lowerbound_intnum());
        assertEquals(IntNum.times(most, 100), next.upperbound_intnum());
        bounds(phere, 1, 100);
        q.add_backtrack_level();
        available.instantiate(1);
        assertTrue(q.propagate());
        // priorp >= 100^14 needs leftp * 99^14 >= 100^14, so leftp rises to the ceiling of the
        // quotient.
        assertEquals(IntNum.quotient(upbify, after, Numeric.CEILING), leftp.lowerbound_intnum());
        q.backtrack();
        // Back at the base level, leftp has its established bounds again before available is fixed
        // to 0 there.
        bounds(leftp, 1, most.longValue());
        available.instantiate(0);
        assertTrue(q.propagate());
        // priorp <= 100^14 - 1 caps leftp at the floor of (100^14 - 1) / 99^14.
        assertEquals(IntNum.quotient(IntNum.add(upbify, -1), after), leftp.upperbound_intnum());
    }

    @Test
    public void universals_need_every_value() {
        // Exists x in -3..6, forall y in 3..12, exists z in 0..9, x * y == z: only x = 0.
        final qcsp q = new qcsp();
        final mid_domain x = new existential(-3, 6, q, "x"), y = new universal(3, 12, q, "y");
        final mid_domain z = new existential(0, 9, q, "z");
        // The order is x, then the universal y, then z, so z may depend on y but x may not. x = 1
        // would need z = y up to 12, past z's 9, and a negative x makes z negative, so only x = 0
        // with z = 0 is left.
        post(q, 2, 1, 1, x, y, z);
        assertTrue(q.establish());
        bounds(x, 0, 0);
        bounds(z, 0, 0);
        // Forall u in 0..2, exists z in 1..5, u * 1 == z: u = 0 has no support.
        final qcsp r = new qcsp();
        post(r, 2, 1, 1, new universal(0, 2, r, "u"), new existential(1, 1, r, "1"), new existential(1, 5, r, "z"));
        assertFalse(r.establish());
        // Exists v in 4..6, forall u in 1..3, exists w in -2..6, u * w == v: only v = 6 divides
        // by every u, and w is then 6, 3 or 2.
        final qcsp s = new qcsp();
        final mid_domain v = new existential(4, 6, s, "v"), u = new universal(1, 3, s, "u");
        final mid_domain w = new existential(-2, 6, s, "w");
        // The operands are u and w, with v at index 2, so this is u * w == v, and w may depend on
        // u.
        post(s, 2, 1, 1, u, w, v);
        assertTrue(s.establish());
        bounds(v, 6, 6);
        bounds(w, 2, 6);
    }
}
