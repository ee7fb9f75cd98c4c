/*
 * Writes small QCSPs with encoding.qcspencodeproblem and solves the written instance through
 * testqcspsolve. Each answer is checked against establish followed by search of the built-in
 * solver. Only sqgac constraints are written, and a table_constraint makes the encoder throw
 * IllegalArgumentException. A last test runs testqcspsolve.runtest on six seeded random instances
 * and requires both true and false answers among them.
 */
package queso.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import queso.constraints.predicate_wrapper;
import queso.constraints.sqgac;
import queso.constraints.tuple;
import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;
import queso.experiments.Ctype;

/**
 * Needs the stand-ins of stubs/install.
 */
public class encodingTest {
    /**
     * Holds when the two values of the tuple are equal; every sqgac constraint here uses it.
     */
    static final predicate_wrapper equal = new predicate_wrapper() {
        public boolean predicate(final tuple t) {
            return t.vals[0] == t.vals[1];
        }
    };

    /** @return The stand-in's answer on q, checked against the built-in one. */
    static boolean round_trip(final qcsp q) {
        encoding.qcspencodeproblem(q);
        final boolean external = new testqcspsolve().runbinarysolver(Ctype.qcspsolve);
        // By && short-circuit, search runs only when establish succeeds; a failed establish counts
        // as false.
        assertEquals(q.establish() && q.search(), external);
        return external;
    }

    /** @return exists y forall x: x == y over 1..3, x left with its values
        from lb on. */
    static qcsp exists_forall(final int lb) {
        final qcsp q = new qcsp();
        final mid_domain y = new existential(1, 3, q, "y");
        final mid_domain x = new universal(1, 3, q, "x");
        // Excludes the values below lb from x before the constraint is posted. With lb = 3 x is
        // {3} and y = 3 satisfies it; with lb = 1 no single y equals all of 1..3.
        for(int a = 1; a < lb; ++a)
            x.exclude(a);
        new sqgac(new mid_domain[] {y, x}, q, equal);
        return q;
    }

    @Test
    public void written_instances_solve_to_the_builtin_answer() {
        // forall x exists y: x == y, over 1..3.
        final qcsp q = new qcsp();
        final mid_domain x = new universal(1, 3, q, "x");
        final mid_domain y = new existential(1, 3, q, "y");
        new sqgac(new mid_domain[] {x, y}, q, equal);
        assertTrue(round_trip(q));
        assertTrue(!round_trip(exists_forall(1)));
        // Only the current domains are written.
        assertTrue(round_trip(exists_forall(3)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void other_constraints_are_refused() {
        final qcsp q = new qcsp();
        final mid_domain[] vars = {new existential(2, q, "a"), new existential(2, q, "b")};
        new queso.constraints.table_constraint(vars, q,
            new queso.constraints.table_predicate(new int[][] {{0, 1}}));
        encoding.qcspencodeproblem(q);
    }

    @Test
    public void testqcspsolve_runtest_agrees_with_the_builtin_search() {
        // runtest asserts that both answers agree.
        final testqcspsolve t = new testqcspsolve();
        t.r = new Random(12345);
        testqcspsolve.density = 0.5;
        int sat = 0;
        for(int n = 0; n < 6; ++n) {
            t.runtest(3, Ctype.qcspsolve, 2, 6, 8);
            sat += t.ifsat ? 1 : 0;
        }
        assertTrue(sat > 0 && sat < 6);
    }
}
