/*
 * Runs the experiment classes' runtest on paths that call external solvers and compares each
 * answer with the built-in search on the same seed. Resetting the Random before each run makes
 * both sides draw the same instance. quiet captures stdout and fails on any output that contains
 * Problem. run executes a command and returns its output after requiring exit status 0. Each test
 * also requires both satisfiable and unsatisfiable instances among its seeds, so a solver that
 * always gave the same answer would fail.
 */
package queso.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Random;

import org.junit.Test;

/**
 * The experiments' runtest on the external solvers' paths, against the built-in search on the
 * same seeded instances. Needs the stand-ins of stubs/install.
 */
public class external_solversTest {
    /** @return What r prints, which must name no problem. */
    static String quiet(final Runnable r) {
        final String printed = ijcai07Test.capture(r);
        assertTrue(printed, !printed.contains("Problem"));
        return printed;
    }

    /** @return The stdout of command. */
    static String run(final String command) throws IOException, InterruptedException {
        final Process p = Runtime.getRuntime().exec(command);
        final String out = new String(p.getInputStream().readAllBytes());
        // readAllBytes reads until the process closes its output, after which waitFor returns the
        // exit status that must be 0.
        assertEquals(0, p.waitFor());
        return out;
    }

    /** Runs e's runtest on kind and on sqgac for seeds 0..9 and compares the answers. */
    static void compare(final chgen_experiment_vsqbf e, final Ctype kind) {
        chgen_experiment_vsqbf.looseness = 0.5;
        int sat = 0;
        // A fresh Random(seed) before each runtest makes both calls draw the same instance, and
        // e.ifsat is read right after each call because the next runtest overwrites it.
        for(int seed = 0; seed < 10; ++seed) {
            e.random = new Random(seed);
            quiet(() -> e.runtest(3, kind, 3, 5, 8, "test" + kind));
            final boolean external = e.ifsat;
            e.random = new Random(seed);
            e.runtest(3, Ctype.sqgac, 3, 5, 8, "test");
            assertEquals(e.ifsat, external);
            sat += external ? 1 : 0;
        }
        assertTrue(sat > 0 && sat < 10);
    }

    @Test
    public void vsqcspsolve2_qcspsolve_answers_as_the_builtin_search() {
        compare(new chgen_experiment_vsqcspsolve2(), Ctype.qcspsolve);
    }

    @Test
    public void vsqcspsolve_blocksolve_answers_as_the_builtin_search() {
        compare(new chgen_experiment_vsqcspsolve(), Ctype.blocksolve);
    }

    @Test
    public void vsqbf_qdimacs_instances_answer_as_the_builtin_search() {
        chgen_experiment_vsqbf.looseness = 0.5;
        final chgen_experiment_vsqbf e = new chgen_experiment_vsqbf();
        final Ctype[] kinds = {Ctype.qbfcsbj, Ctype.qbfquantor, Ctype.qbfskizzo, Ctype.qbfquberel,
                               Ctype.qbfqubebj};
        int sat = 0;
        for(int seed = 0; seed < 10; ++seed) {
            // Seeds cycle through the five QBF kinds, so each solver gets two of the ten
            // instances.
            final Ctype kind = kinds[seed % kinds.length];
            e.random = new Random(seed);
            quiet(() -> e.runtest(2, kind, 3, 4, 12, "test"));
            final boolean external = e.ifsat;
            e.random = new Random(seed);
            e.runtest(2, Ctype.sqgac, 3, 4, 12, "test");
            assertEquals(e.ifsat, external);
            sat += external ? 1 : 0;
        }
        assertTrue(sat > 0 && sat < 10);
    }

    @Test
    public void ijcai07ex1_minion_answers_as_the_builtin_search() throws Exception {
        ijcai07ex1.density = 0.5;
        final ijcai07ex1_minion e = new ijcai07ex1_minion();
        final Ctype[] kinds = {Ctype.miniontrie, Ctype.minionn, Ctype.minionnone, Ctype.minionrl,
                               Ctype.minionsimple};
        int sat = 0;
        for(int seed = 0; seed < 10; ++seed) {
            final Ctype kind = kinds[seed % kinds.length];
            // A final copy of seed, because the lambda below cannot capture the changing loop
            // variable.
            final int i = seed;
            e.r = new Random(seed);
            // runtest asserts the solver's exit code 0.
            quiet(() -> e.runtest(3, kind, 3, 12, 7, i));
            // runtest only waits for the solver: ask it again for its answer.
            final boolean external = run("/home/user/bin/minion-table.exe myinstance.minion")
                .startsWith("Solution found");
            e.r = new Random(seed);
            // simplebacktrack is the built-in engine that serves as the reference here, drawn from
            // the same seed.
            e.runtest(3, Ctype.simplebacktrack, 3, 12, 7, i);
            assertEquals(e.ifsat, external);
            sat += external ? 1 : 0;
        }
        assertTrue(sat > 0 && sat < 10);
    }
}
