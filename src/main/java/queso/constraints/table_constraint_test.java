/*
 * Runs a randomized differential test of two propagators for the same table. Each trial builds two
 * matching quantified problems over four 0/1 variables: one constrained by table_constraint, the
 * other by gac_schema_positive, both using one table_predicate. Both problems are established and
 * propagated, and then assigned in five random descents, always in lockstep. After each step, a
 * success of table_constraint must be matched by the other and both must leave identical domains.
 * Every level pushed in a descent is undone before the next one.
 */
package queso.constraints;

import java.util.Random;

import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stopwatch;
import queso.core.universal;

class table_constraint_test {
    /**
     * Single seeded source for every random draw, so the order of draws decides each generated
     * problem.
     */
    Random r;
    stopwatch sw;
    
    public static void main(final String args[]) {new table_constraint_test().do_tests();}
        
    void do_tests() {
        // The fixed seed makes the whole run of 100000 trials repeat exactly.
        r = new Random(12345);

        sw = new stopwatch("GMT");
        
        final int trials = 100000;

        for(int i = 0; i < trials; ++i) {
            test_random_prob();
            System.out.println("Done test " + (i+ 1));
        }
    }
    
    /**
     * Steps a tuple like an odometer over -5..5: the rightmost entry below 5 is raised by one and
     * every later entry resets to -5. For example, {0,5} gives {1,-5}; null means every entry was
     * already 5. The input array is left untouched.
     */
    private int[] incrementtuple(final int[] n) {
        final int[] nt = n.clone();
        for(int a = nt.length - 1; a >= 0; --a) {
            if(nt[a] < 5) {
                ++nt[a];
                for(int b = a + 1; b < nt.length; ++b) 
                    nt[b] = -5;
                return nt;
            }
        }
        return null;
    }
    
    void test_random_prob() {
        final float percent_insert = 0.5f;
        
        final int variables = 4;
        final mid_domain[] domains1 = new mid_domain[variables];
        final mid_domain[] domains2 = new mid_domain[variables];
        
        final qcsp q1 = new qcsp();
        final qcsp q2 = new qcsp();
        
        for(int i = 0; i < variables; ++i) {
            // Each variable's quantifier is drawn once and used in both problems, with the same
            // bounds and name, so index i refers to the same variable in q1 and q2.
            if(r.nextFloat() > 0.5) {
                domains1[i] = new universal(0, 1, q1, "bx" + (i + 1));
                domains2[i] = new universal(0, 1, q2, "bx" + (i + 1));
            } else {
                domains1[i] = new existential(0, 1, q1, "bx" + (i + 1));
                domains2[i] = new existential(0, 1, q2, "bx" + (i + 1));
            }
        }
    
        final int[][] table = tuples.generateprobability(4, domains1, r, percent_insert);
        
        System.out.println("Table:" + tuples.atos(table));
        
        // One predicate object backs both constraints, so the two propagators judge the identical
        // set of tuples.
        final table_predicate tp = new table_predicate(table);
        
        final table_constraint tc = new table_constraint(domains1, q1, tp);
        final gac_schema_positive sqgc = new gac_schema_positive(domains2, q2, tp);
        
        assert same_domains(q1, q2) : "something wrong in constructing the problems";

        q1.add_backtrack_level();
        q2.add_backtrack_level();

        System.out.println("Calling establish");

        final boolean sqgcestablished = q2.establish();
        final boolean tcestablished = q1.establish();

        // The trial stops early whenever table_constraint fails to establish, since later
        // comparisons need both problems in a consistent state.
        assert !tcestablished || sqgcestablished :
            "Found " + tcestablished + " for sqgac and " +
            sqgcestablished + " for other";
        if(!tcestablished)
            return;

        System.out.println("Calling propagate");
        final boolean sqgcpropagated = q2.propagate();
        final boolean tcpropagated = q1.propagate();
        
        assert !tcpropagated || sqgcpropagated :
            "Found " + tcpropagated + " for sqgac and " +
            sqgcpropagated + " for other";

        if(tcpropagated && !same_domains(q1, q2)) {
            System.out.println("different domains");
            System.out.println("other:");
            q2.printdomains();
            System.out.println("SQGAC:");
            q1.printdomains();
            assert(false);
        }
            
        
        if(!tcpropagated)
            return;
        
        q2.printdomains();
        
        for(int descent = 0; descent < 5; ++descent) {
            System.out.println("New descent.");
        
            // Counts only the levels pushed in this descent, not the one pushed before establish.
            int numass = 0;
            // numass counts the levels pushed in this descent, and the loop after it backtracks
            // exactly that many.
            while(numass < domains2.length) {
                boolean assignmentleft = false;
                for(int a = 0; a < domains2.length; ++a) {
                    if(!domains2[a].unit()) {
                        assignmentleft = true;
                        break;
                    }
                }

                if(!assignmentleft) 
                    break;

                System.out.println("Assignment possible.");
            
                int var = (int) (variables * r.nextFloat());

                //This is to prevent quantifier-order violations.
                boolean rejected = false;
                // A draw is rejected when any earlier, still-unfixed variable has the other
                // quantifier. For example, with an unfixed universal bx1 before existential bx2,
                // bx2 cannot be chosen yet.
                for(int a = var - 1; a >= 0; --a) {
                    if(domains2[var].quant() && !domains2[a].quant() && !domains2[a].unit() ||
                       !domains2[var].quant() && domains2[a].quant() && !domains2[a].unit()) {
                        rejected = true;
                    }
                }

                // Redraw until an unfixed variable passes the prefix check. domains1 and domains2
                // carry the same quantifiers, so mixing them below gives the same test.
                while(domains2[var].unit() || rejected) {
                    var = (int) (variables * r.nextFloat());
                    rejected = false;
                    for(int p = var - 1; p >= 0; --p) {
                        if(domains1[var].quant() && !domains2[p].quant() && !domains2[p].unit() || 
                           !domains1[var].quant() && domains2[p].quant() && !domains2[p].unit()) {
                            rejected = true;
                        }
                    }
                }

                //Warning: for now use lb, ub = -20 and 20 only.
                int val = (int)(40 * r.nextFloat() - 20);
            
                // This ends only because the chosen variable is not unit and both domains agree,
                // so some value in 0..1 is present in each.
                while(!domains2[var].is_present(val) || !domains1[var].is_present(val)) {
                    val = (int)(40 * r.nextFloat() - 20);
                }

                System.out.println("Test harness: Assigning variable " +
                                   q1.variables.get(var) + " value " + val);
                ++numass;

                // The level is pushed before instantiating so that one backtrack per counted
                // assignment restores both problems.
                q2.add_backtrack_level();
                q1.add_backtrack_level();
                q2.variables.get(var).instantiate(val);
                q1.variables.get(var).instantiate(val);
                for(int a = 0; a < domains2.length; ++a) {
                    assert !domains2[a].empty();
                    assert !domains1[a].empty();
                }
                final boolean sqgcsuccess = q2.propagate();
                final boolean tcsuccess = q1.propagate();

                if(tcsuccess && !sqgcsuccess) {
                    System.out.println("other:");
                    q2.printdomains();
                    System.out.println("sqgac:");
                    q1.printdomains();

                    assert false :
                        "found " + sqgcsuccess + " for other_constraint and " +
                        tcsuccess + " for sqgac";
                }

                // Domains are compared only after a successful propagation, because a failed one
                // may leave domains partly pruned.
                if(tcsuccess && !same_domains(q1, q2)) {
                    System.out.println("different domains");
                    System.out.println("other:");
                    q2.printdomains();
                    System.out.println("sqgac:");
                    q1.printdomains();
                
                    assert false;
                }

                // Any failure ends the descent; the levels already pushed are still popped below.
                if(!(tcsuccess && sqgcsuccess))
                    break;
            } 
            for(int a = 0; a < numass; ++a) {
                q2.backtrack();
                q1.backtrack();
            }
        }
    }
        
    /**
     * Problems match when they have the same number of variables and each pair has equal size,
     * bounds and membership at every value between the bounds. The first difference found returns
     * false.
     */
    boolean same_domains(final qcsp q1, final qcsp q2) {
        if(q1.variables.size() != q2.variables.size())
            return false;

        for(int i = 0; i < q1.variables.size(); ++i) {
            final mid_domain d1 = q1.variables.get(i);
            final mid_domain d2 = q2.variables.get(i);

            if(d1.domsize() != d2.domsize())
                return false;
            if(d1.lowerbound() != d2.lowerbound())
                return false;
            if(d1.upperbound() != d2.upperbound())
                return false;

            for(int j = d1.lowerbound(); j <= d1.upperbound(); ++j)
                if(d1.is_present(j) != d2.is_present(j))
                    return false;
        }
        return true;
    }
}
