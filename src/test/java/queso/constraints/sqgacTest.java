package queso.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

public class sqgacTest {
    /** Variables of q with the quantifiers and ranges of like (or, when like is null, random). */
    static mid_domain[] vars(final qcsp q, final int n, final Random r, final mid_domain[] like) {
        final mid_domain[] v = new mid_domain[n];
        for(int i = 0; i < n; ++i) {
            final boolean u = like != null ? like[i].quant() : r.nextBoolean();
            final int lb = like != null ? like[i].lowerbound() : r.nextInt(3) - 1;
            final int ub = like != null ? like[i].upperbound() : lb + 1 + r.nextInt(2);
            v[i] = u ? new universal(lb, ub, q, "x" + i) : new existential(lb, ub, q, "x" + i);
            if(like != null)
                for(int a = lb; a <= ub; ++a)
                    if(!like[i].is_present(a))
                        v[i].exclude(a);
        }
        return v;
    }

    /** The truth of the QCSP of table over the current domains of like, by plain search. */
    static boolean search_truth(final mid_domain[] like, final int[][] table) {
        final qcsp q = new qcsp();
        new table_constraint(vars(q, like.length, null, like), q, new table_predicate(table));
        return q.establish() && q.search();
    }

    /** The domains that a new sqgac on the current domains of like leaves after establish(). */
    static String fresh_domains(final mid_domain[] like, final int[][] table) {
        final qcsp q = new qcsp();
        final mid_domain[] v = vars(q, like.length, null, like);
        new sqgac(v, q, new table_predicate(table));
        assertTrue(q.establish());
        return domains(v);
    }

    static String domains(final mid_domain[] v) {
        final StringBuilder sb = new StringBuilder();
        for(final mid_domain x : v) {
            for(int a = x.lowerbound(); a <= x.upperbound(); ++a)
                if(x.is_present(a))
                    sb.append(a).append(' ');
            sb.append('|');
        }
        return sb.toString();
    }

    /** Instantiates a random variable that the quantifier prefix allows; false when all are fixed. */
    static boolean assign(final mid_domain[] v, final qcsp q, final Random r) {
        final int[] ok = new int[v.length];
        int k = 0;
        for(int j = 0; j < v.length; ++j) {
            boolean allowed = !v[j].unit();
            for(int i = 0; i < j; ++i)
                allowed &= v[i].unit() || v[i].quant() == v[j].quant();
            if(allowed)
                ok[k++] = j;
        }
        if(k == 0)
            return false;
        final mid_domain x = v[ok[r.nextInt(k)]];
        int val;
        do
            val = x.lowerbound() + r.nextInt(x.upperbound() - x.lowerbound() + 1);
        while(!x.is_present(val));
        q.add_backtrack_level();
        x.instantiate(val);
        return true;
    }

    /**
     * Random one-constraint QCSPs: establish() is the truth found by searching the same problem
     * built with table_constraint; then random descents in quantifier order, where each
     * propagate() is again that truth, are undone to the same domains and answer.
     */
    @Test
    public void establish_and_descents_agree_with_plain_search() {
        final Random r = new Random(4);
        int trues = 0;
        for(int c = 0; c < 400; ++c) {
            final int n = 2 + r.nextInt(4);
            final qcsp q = new qcsp();
            final mid_domain[] v = vars(q, n, r, null);
            final int[][] table = tuples.generateprobability(n, v, r, 0.4f + 0.5f * r.nextFloat());
            new sqgac(v, q, new table_predicate(table));
            final boolean truth = search_truth(v, table);
            assertEquals("case " + c, truth, q.establish());
            if(!truth)
                continue;
            ++trues;
            final String before = domains(v);
            for(int d = 0; d < 4; ++d) {
                int levels = 0;
                boolean ok = true;
                while(ok && assign(v, q, r)) {
                    ++levels;
                    final boolean t = search_truth(v, table);
                    ok = q.propagate();
                    assertEquals("case " + c, t, ok);
                    if(ok)
                        assertEquals(fresh_domains(v, table), domains(v));
                }
                while(levels-- > 0)
                    q.backtrack();
                assertEquals(before, domains(v));
            }
            assertTrue(q.establish());
            assertTrue(q.search());
        }
        assertTrue(trues > 50 && trues < 350);
    }

    /**
     * Under an existential value, a universal level needs every value: GAC keeps a = 1 (b = 0
     * supports it), the strategy tree drops it; a universal value without a strategy fails.
     */
    @Test
    public void universal_level_needs_every_value() {
        final int[][] table = {{0, 0}, {0, 1}, {1, 0}};
        qcsp q = new qcsp();
        final mid_domain a = new existential(2, q, "a");
        final mid_domain[] v = {a, new universal(2, q, "b")};
        new sqgac(v, q, new table_predicate(table));
        assertTrue(q.establish());
        assertEquals("0 |0 1 |", domains(v));
        q = new qcsp();
        final mid_domain[] w = {new universal(2, q, "a"), new existential(2, q, "b")};
        new sqgac(w, q, new table_predicate(new int[][] {{0, 0}, {0, 1}}));
        assertFalse(q.establish());
    }
}
