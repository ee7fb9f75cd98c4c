/*
 * Cross-checks the ijcai07ex1, ex2 and ex3 experiment harnesses against a direct build of the same
 * random instance with table_constraint. plain repeats the harness's draws from the same seeded
 * Random, so both sides see the same scopes and tables. Search answers (ex1, ex3), or the domains
 * printed after establish (ex2), are compared as strings. capture redirects System.out to a buffer
 * while a Runnable runs and restores it in finally, so an exception still leaves stdout in place.
 */
package queso.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

import queso.constraints.table_constraint;
import queso.constraints.table_predicate;
import queso.constraints.tuples;
import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;

public class ijcai07Test {
    /**
     * The engine kinds every harness runs with; the ex2 test uses five of them, leaving out
     * simplebacktrack.
     */
    static final Ctype[] ENGINES = {Ctype.reginlhomme, Ctype.nightingaleOneList,
        Ctype.simplebacktrack, Ctype.trie, Ctype.simple, Ctype.nightingale};

    /**
       Draws from r the instance the harness draws (ijcai07ex1/ex3's scopes and n tuples, or with
       establish ijcai07ex2's one table over all variables) and posts it with table_constraint.
       @return "true"/"false" from search(); with establish, the domains printed, or "-1".
    */
    static String plain(final Random r, final int d, final int arity, final int numcons,
                        final int numvars, final int n, final boolean establish) {
        final qcsp q = new qcsp();
        final mid_domain[] all = new mid_domain[numvars];
        for(int i = 0; i < numvars; ++i)
            all[i] = new existential(d, q, "x" + i);
        for(int c = 0; c < numcons; ++c) {
            mid_domain[] scope = all;
            // With establish, the single constraint takes every variable. Otherwise arity distinct
            // variables are drawn, and an index already in the scope is drawn again without
            // advancing j.
            if(!establish) {
                scope = new mid_domain[arity];
                for(int j = 0; j < arity;) {
                    // nextFloat is below 1, so the floor of its product with numvars is an index
                    // in 0..numvars-1.
                    final int index = (int) Math.floor(r.nextFloat() * numvars);
                    if(!tuples.in(scope, all[index]))
                        scope[j++] = all[index];
                }
            }
            // ex2's table comes from generateprobability with 0.1, the others from generatetuples
            // with n rows, in the order the harness draws them.
            final int[][] f = establish ? tuples.generateprobability(arity, scope, r, 0.1f)
                : tuples.generatetuples(arity, scope, r, n);
            new table_constraint(scope, q, new table_predicate(f));
        }
        if(!establish)
            return "" + q.search();
        // "-1" marks a failed establish and is compared as text, like the printed domains.
        return q.establish() ? capture(() -> q.printdomains()) : "-1";
    }

    static String capture(final Runnable run) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void ex1_engines_agree_with_table_constraint_search() {
        ijcai07ex1.density = 0.5;
        // 0.5 * 3^4 = 40.5, which Math.round on the float rounds up to 41 tuples per table.
        final int n = Math.round((float) (0.5 * Math.pow(3, 4)));
        int sat = 0;
        for(int i = 0; i < 6; ++i) {
            final String expected = plain(new Random(i), 3, 4, 14, 9, n, false);
            for(final Ctype c : ENGINES) {
                final ijcai07ex1 e = new ijcai07ex1();
                e.r = new Random(i);
                e.runtest(3, c, 4, 14, 9, i);
                assertEquals(c + " instance " + i, expected, "" + e.ifsat);
                assertTrue(e.snscount > 0);
            }
            sat += expected.equals("true") ? 1 : 0;
        }
        assertTrue(sat > 0 && sat < 6);
    }

    @Test
    public void ex3_engines_agree_with_table_constraint_search() {
        ijcai07ex3.numtuples = 12;
        int sat = 0;
        // numcons runs from 4 to 9, so six instances, each seeded by its own constraint count.
        for(int numcons = 4; numcons <= 9; ++numcons) {
            final String expected = plain(new Random(numcons), 2, 5, numcons, 10, 12, false);
            for(final Ctype c : ENGINES) {
                final ijcai07ex3 e = new ijcai07ex3();
                e.r = new Random(numcons);
                e.runtest(2, c, 5, numcons, 10);
                assertEquals(c + " numcons " + numcons, expected, "" + e.ifsat);
            }
            sat += expected.equals("true") ? 1 : 0;
        }
        assertTrue(sat > 0 && sat < 6);
    }

    @Test
    public void ex2_engines_establish_the_same_domains_as_table_constraint() {
        final String expected = plain(new Random(3), 5, 3, 1, 3, 0, true);
        // Some values went and none of the domains emptied.
        assertTrue(expected.split(" ").length < 1 + 3 * 5 && !expected.equals("-1"));
        for(final Ctype c : new Ctype[] {Ctype.reginlhomme, Ctype.nightingale, Ctype.trie,
                                         Ctype.simple, Ctype.nightingaleOneList}) {
            final ijcai07ex2 e = new ijcai07ex2();
            e.r = new Random(3);
            final String out = capture(() -> e.runtest(5, c, 3, 1, 3));
            // Lines that begin with Building are dropped from the harness output before comparing,
            // since plain's capture holds only the printed domains.
            assertEquals(c.toString(), expected, out.replaceAll("(?m)^Building.*\n", ""));
        }
    }
}
