/*
 * Runs the quantified solver qcsp on tiny problems. establish prunes values and fails when a
 * universal value has no support, and search decides truth by quantifier order and leaves a proved
 * assignment in place. add_backtrack_level and backtrack restore domains level by level, and a
 * custom heuristic together with a functional variable steers search and its node count. The
 * quantifier order is the order in which variables are created, which the binary helper relies on.
 */
package queso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import queso.constraints.table_constraint;
import queso.constraints.table_predicate;

public class qcspTest {
    /**
     * Tables over two 0..1 variables: EQUAL allows the pairs with x == y, DIFFERENT the pairs with
     * x != y.
     */
    static final int[][] EQUAL = {{0, 0}, {1, 1}};
    static final int[][] DIFFERENT = {{0, 1}, {1, 0}};

    /** Two 0..1 variables of the given quantifiers under one table, in creation order. */
    static qcsp binary(final boolean firstuniversal, final boolean seconduniversal,
                       final int[][] table) {
        final qcsp q = new qcsp();
        // x is created first, so it is the outer quantifier and y the inner one.
        final mid_domain x = firstuniversal ? new universal(2, q, "x") : new existential(2, q, "x");
        final mid_domain y = seconduniversal ? new universal(2, q, "y") : new existential(2, q, "y");
        new table_constraint(new mid_domain[] {x, y}, q, new table_predicate(table));
        return q;
    }

    @Test
    public void quantifier_order_decides_the_truth() {
        // Exists x forall y x != y: whatever x is, y can equal it.
        final qcsp ef = binary(false, true, DIFFERENT);
        assertTrue(ef.establish());
        assertFalse(ef.search());
        // search answered false, yet both domains are back to two values, so a failed search
        // leaves no choice behind.
        assertEquals(2, ef.variables.get(0).domsize());
        assertEquals(2, ef.variables.get(1).domsize());
        // Forall x exists y x == y: y copies x.
        assertTrue(binary(true, false, EQUAL).search());
        // Forall x forall y x == y fails on x=0, y=1.
        assertFalse(binary(true, true, EQUAL).search());
        // Exists x exists y x != y holds, and the proved leaf stays.
        final qcsp ee = binary(false, false, DIFFERENT);
        assertTrue(ee.search());
        assertTrue(ee.variables.get(0).unit() && ee.variables.get(1).unit());
        assertEquals(1, ee.variables.get(1).lowerbound());
    }

    @Test
    public void universal_value_without_support_fails_establish() {
        // With x universal, the value x = 1 has no row, so establish must fail rather than only
        // drop it.
        final qcsp q = binary(true, false, new int[][] {{0, 0}, {0, 1}});
        assertFalse(q.establish());
        // An existential value without support is only removed.
        final qcsp e = binary(false, false, new int[][] {{0, 0}, {0, 1}});
        assertTrue(e.establish());
        // The existential x loses the unsupported value 1 and keeps {0}.
        assertEquals(1, e.variables.get(0).domsize());
    }

    @Test
    public void backtrack_restores_domains_exactly() {
        final qcsp q = new qcsp();
        final mid_domain x = new existential(0, 5, q, "x");
        final mid_domain y = new existential(0, 5, q, "y");
        // Under establish the supports shrink x to {1, 2, 4} and y to {2, 3, 5}; each round checks
        // that exactly these sets come back.
        final int[][] table = {{1, 2}, {2, 3}, {4, 5}};
        new table_constraint(new mid_domain[] {x, y}, q, new table_predicate(table));
        assertTrue(q.establish());
        assertEquals(3, x.domsize());
        for(int round = 0; round < 3; ++round) {
            q.add_backtrack_level();
            // x = 2 matches only the row (2, 3), so propagation fixes y to 3.
            x.instantiate(2);
            assertTrue(q.propagate());
            assertTrue(y.unit() && y.lowerbound() == 3);
            q.add_backtrack_level();
            // On the inner level set_lowerbound(0) changes nothing below 2 and returns true, while
            // remove(3) would empty the unit y and returns false; the two backtrack calls below
            // pop both levels.
            assertTrue(x.set_lowerbound(0) && y.remove(3) == false);
            q.backtrack();
            q.backtrack();
            assertEquals(3, x.domsize());
            assertEquals(3, y.domsize());
            assertEquals(1, x.lowerbound());
            assertEquals(5, y.upperbound());
            assertFalse(x.is_present(3));
        }
        // A universal loses no value to a constraint.
        final qcsp u = new qcsp();
        final mid_domain w = new universal(0, 3, u, "w");
        // Both calls return false, and the universal keeps all of 0..3, so domsize stays 4.
        assertFalse(w.remove(2) || w.set_upperbound(2));
        assertEquals(4, w.domsize());
    }

    @Test
    public void search_uses_heuristic_and_functional_lowest_value() {
        final qcsp q = new qcsp();
        final mid_domain x = new existential(0, 3, q, "x");
        final mid_domain y = new existential(0, 3, q, "y");
        // The heuristic below picks each upper bound, so x tries 3 first and the rows (3, 0) and
        // (3, 2) leave y with {0, 2}; the functional y takes its lowest value 0 instead of 2, and
        // two nodes mean no backtrack happened.
        y.set_functional();
        new table_constraint(new mid_domain[] {x, y}, q,
                             new table_predicate(new int[][] {{1, 2}, {1, 3}, {3, 0}, {3, 2}}));
        q.setHeuristic(new heuristic() {
            public int choosevalue(final variable v) {
                return ((mid_domain) v).upperbound();
            }
        });
        assertTrue(q.search());
        assertEquals(3, x.lowerbound());
        assertEquals(0, y.lowerbound());
        assertEquals(2, q.numnodes);
    }
}
