package queso.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class chgen_experiment_vsqbfTest {
    /**
     * The built-in engines of the experiment solve the same seeded QCSPs (universals at 5 and 11)
     * and must give the same answers; SQGAC prunes most, so it visits the fewest nodes.
     */
    @Test
    public void builtin_engines_agree() {
        chgen_experiment_vsqbf.looseness = 0.5;
        final chgen_experiment_vsqbf e = new chgen_experiment_vsqbf();
        final Ctype[] kinds = {Ctype.gspredicate, Ctype.nightingale, Ctype.nightingaleOneList,
                               Ctype.gspositive};
        int sat = 0;
        for(int seed = 0; seed < 12; ++seed) {
            e.random = new Random(seed);
            e.runtest(2, Ctype.sqgac, 4, 6, 14, "test");
            final boolean truth = e.ifsat;
            final int nodes = e.nodes;
            for(final Ctype kind : kinds) {
                e.random = new Random(seed);
                e.runtest(2, kind, 4, 6, 14, "test");
                assertEquals(kind.toString(), truth, e.ifsat);
                assertTrue(kind.toString(), !truth || e.nodes >= nodes);
            }
            sat += truth ? 1 : 0;
        }
        assertTrue(sat > 0 && sat < 12);
    }
}
