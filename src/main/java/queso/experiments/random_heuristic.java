package queso.experiments;

import java.util.Random;

import queso.core.heuristic;
import queso.core.mid_domain;
import queso.core.variable;

/**
 * Chooses a value of the variable uniformly at random among those left.
 */
public class random_heuristic implements heuristic {
    final Random random = new Random();

    public int choosevalue(final variable v) {
        final mid_domain d = (mid_domain) v;
        int k = random.nextInt(d.domsize());
        for(int val = d.lowerbound(); ; ++val)
            if(d.is_present(val) && k-- == 0)
                return val;
    }
}
