package queso.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import queso.constraints.or_constraint;
import queso.constraints.sum_constraint;
import queso.constraints.table_constraint;
import queso.constraints.table_predicate;
import queso.core.existential;
import queso.core.mid_domain;
import queso.core.universal;

public class jsqcspTest {
    /**
       One job of one operation, 30 long, 3 periods of 200, faults of 5% (weights 95/5), a
       service of 180. Only one fault is probable enough (5 * 95 * 95 >= 100^2, 5 * 5 * 95 is
       not). A fault in period 0 leaves no room for the operation before the service
       (30 + 180 > 200), so it runs after it: 180..210, copied into the later periods as it
       begins before 200. With no fault in period 0 it runs at 0..30, and a later fault's
       service comes after it. Expected makespan (5 * 210 + 95 * 30) / 100 = 39 in each period.
    */
    @Test
    public void each_main_finds_the_expected_makespan_of_one_operation() throws Exception {
        final File f = File.createTempFile("one", ".prb");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "one operation\n1 1\n0 30\n");
        final String fn = f.getPath();
        final String[] outputs = {
            ijcai07Test.capture(() -> jobshop2.runit(fn, true, 600, 3, false, 5, false, 180, true)),
            ijcai07Test.capture(() -> jobshop3.runit(fn, true, 600, 3, false, 5, false, 180, false)),
            ijcai07Test.capture(() -> jobshop4.runit(fn, true, 600, 3, false, 5, 1, 100, false, 180, false))};
        for(final String s : outputs) {
            assertTrue(s, s.contains("optimal expected makespans[2]: 39 (39.0)"));
            assertTrue(s, s.contains("expected makespans[0]: 39 (39.0)"));
            assertTrue(s, s.contains("Nodes: "));
        }
        // More jobs than machines: 30 and 20 on one machine. No fault: 20 then 30, makespan 50; a
        // fault in period 0 leaves room for the 20 before the service (20..200), the 30 ends at
        // 230. (95 * 50 + 5 * 230) / 100 = 59.
        Files.writeString(f.toPath(), "two jobs\n2 1\n0 30\n0 20\n");
        final String s = ijcai07Test.capture(() -> jobshop3.runit(fn, true, 600, 3, false, 5, false, 180, false));
        assertTrue(s, s.contains("optimal expected makespans[2]: 59 (59.0)"));
    }

    /**
       (u, x, objective) rows: u = 0 gives 5, 3, 4 for x = 0, 1, 2; u = 1 gives 1, 6 for
       x = 0, 1 (x = 2 has no row).
    */
    static final int[][] ROWS = {{0, 0, 5}, {0, 1, 3}, {0, 2, 4}, {1, 0, 1}, {1, 1, 6}};

    /** u (weights 3, 1) and x in the given order, the objective last. */
    static jsqcsp game(final boolean ufirst, final boolean tree) {
        final jsqcsp q = new jsqcsp(true, false, false, false, false, tree, true);
        mid_domain u = null, x = null;
        if(ufirst)
            u = new universal(0, 1, q, "u");
        x = new existential(0, 2, q, "x");
        if(!ufirst)
            u = new universal(0, 1, q, "u");
        ((universal) u).setweights(new int[] {3, 1});
        final mid_domain o = new existential(0, 9, q, "o");
        new table_constraint(new mid_domain[] {u, x, o}, q, new table_predicate(ROWS));
        return q;
    }

    static String bandb(final jsqcsp q, final boolean minimise) {
        final mid_domain o = q.variables.get(2), x = q.variables.get(q.variables.get(0).quant() ? 1 : 0);
        return q.bandb2(o, minimise, new mid_domain[] {x});
    }

    @Test
    public void bandb2_takes_weighted_means_and_bests_under_any_value_order() {
        // For all u, x: u = 0 picks x = 1 (3), u = 1 picks x = 0 (1): (3 * 3 + 1) / 4.
        assertEquals("optimal expected o: 5/2 (2.5)\nexpected x: 3/4 (0.75)", bandb(game(true, false), true));
        // Maximising: u = 0 picks x = 0 (5), u = 1 x = 1 (6): (15 + 6) / 4.
        assertEquals("optimal expected o: 21/4 (5.25)\nexpected x: 1/4 (0.25)", bandb(game(true, false), false));
        // x first: x = 0 gives (15 + 1) / 4 = 4, x = 1 gives (9 + 6) / 4, x = 2 is false. Every
        // value order prunes differently and finds the same optimum.
        for(int k = 0; k < 20; ++k) {
            final jsqcsp q = game(false, false);
            q.setHeuristic(new random_heuristic());
            assertEquals("optimal expected o: 15/4 (3.75)\nexpected x: 1 (1.0)", bandb(q, true));
            assertEquals("optimal expected o: 4 (4.0)\nexpected x: 0 (0.0)", bandb(q, false));
        }
        // Without a row for u = 1 no strategy exists.
        final jsqcsp f = new jsqcsp(true, false, false, false, false, false, true);
        final mid_domain u = new universal(0, 1, f, "u"), o = new existential(0, 9, f, "o");
        new table_constraint(new mid_domain[] {u, o}, f, new table_predicate(new int[][] {{0, 1}}));
        assertTrue(f.bandb2(o, true, new mid_domain[0]).startsWith("false"));
    }

    /** Exists a, for all u (weights 1, 3): a == 1 or u == 1; objective 3 - 2a. */
    static jsqcsp clause(final boolean pure) {
        final jsqcsp q = new jsqcsp(true, false, false, false, false, false, true);
        final mid_domain a = new existential(0, 1, q, "a"), u = new universal(0, 1, q, "u");
        ((universal) u).setweights(new int[] {1, 3});
        final mid_domain o = new existential(0, 5, q, "o"), three = new existential(3, 3, q, "3");
        final mid_domain one = new existential(1, 1, q, "1");
        new or_constraint(new mid_domain[] {a, u, one}, new boolean[3], 2, q);
        new sum_constraint(new mid_domain[] {o, a, three}, new int[] {1, 2, -1}, q);
        if(pure)
            q.pure_setup_universals();
        return q;
    }

    @Test
    public void an_entailed_universal_is_tried_once() {
        // a = 0 fails at once; a = 1 entails the clause, so u needs one value only.
        final jsqcsp plain = clause(false), pure = clause(true);
        assertTrue(plain.search() && pure.search());
        assertEquals(4, plain.numnodes);
        assertEquals(3, pure.numnodes);
        final jsqcsp b = clause(true);
        assertEquals("optimal expected o: 1 (1.0)", b.bandb2(b.variables.get(2), true, new mid_domain[0]));
        assertEquals(3, b.numnodes);
    }

    @Test
    public void savetree_writes_the_explored_tree() throws Exception {
        final File f = File.createTempFile("tree", ".dot");
        f.deleteOnExit();
        final jsqcsp q = game(true, true);
        bandb(q, true);
        q.savetree(f.getPath());
        final String dot = Files.readString(f.toPath());
        assertTrue(dot, dot.startsWith("digraph") && dot.endsWith("}\n"));
        // u = 1, then x = 0 with the objective 1 at the leaf below it.
        assertTrue(dot, dot.matches("(?s).*n(\\d+) \\[label=\"u=1\"\\];.*n\\1 -> n(\\d+);.*n\\2 -> n(\\d+);.*"));
        assertTrue(dot, dot.contains("[label=\"x=0\"]") && dot.contains("[label=\"1\"]"));
        final jsqcsp off = game(true, false);
        bandb(off, true);
        off.savetree(f.getPath());
        assertEquals("digraph tree {\n}\n", Files.readString(f.toPath()));
    }
}
