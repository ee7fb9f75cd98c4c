/*
 * Tests the seven GAC-schema table engines. engine builds one by index, and each test loops over
 * every index on the same table, so a failing assertion names the engine. One test replays
 * table_constraint_test trials with a fixed seed and their printing silenced. One checks that a
 * value left without support makes a universal fail and is pruned from an existential. One drives
 * an engine and a table_constraint through the same random descents and compares them step by
 * step.
 */
package queso.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

public class gac_schemaTest {
    /** Engine k of the seven GAC-schema engines on table t. */
    static gac_schema engine(final int k, final mid_domain[] v, final qcsp q, final int[][] t) {
        // Indices 0 to 5 pick a fixed engine and any other index falls through to reginlhomme, so
        // callers loop k over 0..6 to cover all seven. Only the predicate engine gets t itself;
        // the others get a copy of the outer array.
        switch(k) {
        case 0: return new gac_schema_positive(v, q, t.clone());
        case 1: return new gac_schema_predicate(v, q, new table_predicate(t));
        case 2: return new nightingaletuples(v, q, t.clone());
        case 3: return new nightingaletuples(v, q, t.clone(), false, true);
        case 4: return new nightingaletuples(v, q, t.clone(), true, false);
        case 5: return new trieconstraint(v, q, t.clone());
        default: return new reginlhomme(v, q, t.clone());
        }
    }

    @Test
    public void table_constraint_test_trials_agree() {
        final table_constraint_test t = new table_constraint_test();
        // A fixed seed makes the 300 trials the same on every run, so a failure can be replayed.
        t.r = new Random(12345);
        final PrintStream out = System.out;
        // The trials print, so System.out is swapped for a stream that discards everything. The
        // finally restores it even when a trial's assertion throws.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            for(int i = 0; i < 300; ++i)
                t.test_random_prob();
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void universal_value_without_support_fails_existential_one_goes() {
        // x = 1 is allowed only with y = 0.
        final int[][] t = {{0, 0}, {0, 1}, {1, 0}, {2, 1}};
        for(int k = 0; k < 7; ++k)
            for(int u = 0; u < 2; ++u) {
                final qcsp q = new qcsp();
                final mid_domain x = u == 1 ? new universal(3, q, "x") : new existential(3, q, "x");
                final mid_domain y = new existential(2, q, "y");
                engine(k, new mid_domain[] {x, y}, q, t);
                // Before y is fixed, every x value has a support (x = 0 and x = 2 with y = 1, x =
                // 1 with y = 0), so establish succeeds for both quantifiers.
                assertTrue(q.establish());
                q.add_backtrack_level();
                y.instantiate(1);
                // Fixing y to 1 leaves x = 1 without a supporting tuple. A universal x cannot lose
                // that value, so propagate must fail; an existential x just drops 1 and keeps 0
                // and 2.
                assertEquals("engine " + k, u == 0, q.propagate());
                if(u == 0)
                    assertFalse(x.is_present(1) || !x.is_present(2));
                // Backtracking past the level added before the instantiation must restore x's
                // three values, whichever branch was taken.
                q.backtrack();
                assertEquals(3, x.domsize());
            }
    }

    @Test
    public void backtrack_restores_supports() {
        final Random r = new Random(7);
        final table_constraint_test same = new table_constraint_test();
        for(int k = 0; k < 7; ++k) {
            final qcsp q = new qcsp();
            final qcsp p = new qcsp();
            final mid_domain[] v = tuplesTest.scope(q, 4, 3);
            final mid_domain[] w = tuplesTest.scope(p, 4, 3);
            final int[][] t = tuples.generateprobability(4, v, r, 0.4f);
            final gac_schema g = engine(k, v, q, t);
            // p holds a table_constraint on the same table over matching variables, and it is the
            // reference the engine's domains are compared against after every step.
            new table_constraint(w, p, new table_predicate(t));
            assertTrue(q.establish() && p.establish());
            for(int round = 0; round < 40; ++round) {
                // Two levels down, each fixing a variable to a value left, then back up.
                for(int level = 0; level < 2; ++level) {
                    final int i = r.nextInt(4);
                    // Tries values among the three from the lower bound up until one is still
                    // present; a variable that is already fixed just gets its own value again.
                    int a = v[i].lowerbound() + r.nextInt(3);
                    while(!v[i].is_present(a))
                        a = v[i].lowerbound() + r.nextInt(3);
                    q.add_backtrack_level();
                    p.add_backtrack_level();
                    v[i].instantiate(a);
                    w[i].instantiate(a);
                    final boolean ok = p.propagate();
                    assertEquals("engine " + k, ok, q.propagate());
                    assertTrue("engine " + k, !ok || same.same_domains(p, q));
                }
                q.backtrack();
                q.backtrack();
                p.backtrack();
                p.backtrack();
                // Every value has its support back: propagating again seeks nothing.
                final long seeks = g.snscount;
                assertTrue(q.establish() && same.same_domains(p, q));
                assertEquals(seeks, g.snscount);
            }
        }
    }
}
