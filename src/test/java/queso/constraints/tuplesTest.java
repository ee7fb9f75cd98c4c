/*
 * Checks the table helpers in tuples: random tables come back sorted with no repeats, fliptable
 * gives the complement over the scope's domains, binarysearch finds each row by its index or gives
 * -1, and pred2table lists, in lexicographic order, the tuples of the current domains that pass a
 * predicate.
 */
package queso.constraints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;

public class tuplesTest {
    /**
     * Builds n existential variables of domain size d on q, named x0, x1 and so on; both tests
     * share it.
     */
    static mid_domain[] scope(final qcsp q, final int n, final int d) {
        final mid_domain[] vars = new mid_domain[n];
        for(int i = 0; i < n; ++i)
            vars[i] = new existential(d, q, "x" + i);
        return vars;
    }

    /**
     * A strictly negative comparison between each pair of neighbours proves both order and
     * distinctness, because a repeated row would compare to 0.
     */
    static void assert_sorted_distinct(final int[][] t) {
        for(int i = 1; i < t.length; ++i)
            assertTrue(tuples.comparetuples(t[i - 1], t[i]) < 0);
    }

    @Test
    public void generated_tables_are_sorted_distinct_and_flip_to_the_complement() {
        final mid_domain[] vars = scope(new qcsp(), 3, 3);
        final int[][] t = tuples.generatetuples(3, vars, new Random(1), 10);
        assertEquals(10, t.length);
        assert_sorted_distinct(t);
        final int[][] flip = tuples.fliptable(t, vars);
        // Three variables of three values give 3^3 = 27 tuples, so the complement of 10 rows holds
        // 17.
        assertEquals(27 - 10, flip.length);
        assert_sorted_distinct(flip);
        for(final int[] f : flip)
            assertEquals(-1, tuples.binarysearch(f, t));
        for(int i = 0; i < t.length; ++i)
            assertEquals(i, tuples.binarysearch(t[i], t));
        // Asking for more tuples than there are gives all of them.
        assertEquals(27, tuples.generatetuples(3, vars, new Random(1), 40).length);
        assert_sorted_distinct(tuples.generateprobability(3, vars, new Random(1), 0.5f));
    }

    @Test
    public void pred2table_enumerates_current_domains_in_order() {
        final mid_domain[] vars = scope(new qcsp(), 2, 3);
        // Removing 1 from the second variable leaves {0, 2}, so the rows with x <= y are 00, 02,
        // 12 and 22, and {0, 1} is invalid because that value is gone.
        vars[1].remove(1);
        final int[][] t = tuples.pred2table(new predicate_wrapper() {
            public boolean predicate(final tuple u) {
                return u.vals[0] <= u.vals[1];
            }
        }, vars);
        assertArrayEquals(new int[][] {{0, 0}, {0, 2}, {1, 2}, {2, 2}}, t);
        assertTrue(tuples.valid(t[1], vars));
        assertTrue(!tuples.valid(new int[] {0, 1}, vars));
    }
}
