/*
 * Randomly cross-checks the propagation of product_constraint against sqgac on two identically
 * built six-variable problems, q1 and q2. After establish and propagate agree, it runs five random
 * descents. Each descent instantiates up to nine variables to the same value in both problems,
 * propagates both after each step, and asserts that sqgac never succeeds where product fails.
 * Domains are compared only by the signs of their bounds. Every assignment is made under a fresh
 * backtrack level in both problems, and the levels are unwound after each descent, so every
 * descent starts from the same propagated state.
 */
package queso.constraints;

import gnu.math.IntNum;

import queso.core.existential;
import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

class product_constraint_test4 {
    public static void main(String[] args) {
	product_constraint_test4 pc = new product_constraint_test4();
	for(int i = 0; i < 100000; i++) {
	    pc.test_random_prob();
	    System.out.println("Done test " + i);
	}
    }
    void test_random_prob() {
	intnum_bounds vars[] = new intnum_bounds[6];
	mid_domain qvars[] = new mid_domain[6];
	qcsp q1 = new qcsp();
	qcsp q2 = new qcsp();
	for(int j = 0; j < 6; j++) {
	    if(Math.random() > .8) {
		/* Create a universal variable. */
		double r = Math.random();
		int ub;
		int lb;
		if(r < .2) {
		    ub = 12;
		    lb = 3;
		}
		else if(r < .4) {
		    ub = 9;
		    lb = 0;
		}
		else if(r < .6) {
		    ub = 6;
		    lb = -3;
		}
		else if(r < .8) {
		    ub = 0;
		    lb = -9;
		}
		else {
		    ub = -3;
		    lb = -12;
		}
		vars[j] = new universal(lb, ub, q1, "x" + (j + 1));
		qvars[j] = new universal(lb, ub, q2, "x" + (j + 1));
	    }
	    else {
		/* Create an existential variable. */
		double r = Math.random();
		int ub;
		int lb;
		if(r < .2) {
		    ub = 12;
		    lb = 3;
		}
		else if(r < .4) {
		    ub = 9;
		    lb = 0;
		}
		else if(r < .6) {
		    ub = 6;
		    lb = -3;
		}
		else if(r < .8) {
		    ub = 0;
		    lb = -9;
		}
		else {
		    ub = -3;
		    lb = -12;
		}
		vars[j] = new existential(lb, ub, q1, "x" + (j + 1));
		qvars[j] = new existential(lb, ub, q2, "x" + (j + 1));
	    }
	}
	int xi = (int)(6 * Math.random());
	assert (xi >= 0) && (xi <= 5);
	product_constraint p = new product_constraint(vars, xi, new IntNum(1),
						      new IntNum(1), q1);
	product_predicate ppred = new product_predicate(1, 1, xi);
	sqgac g = new sqgac(qvars, q2, ppred);
	System.out.println("" + p);
	// Both problems receive the same bounds by construction, so any sign mismatch here points at
	// the constructors rather than at propagation.
	assert same_domains(q1, q2): "something wrong in constructing the " +
	    "problems";
	boolean flag1 = q1.establish();
	boolean flag2 = q2.establish();
	assert (! flag2) || flag1 : "Found " + flag2 + " for sqgac and " +
	    flag1 + " for product";
	// If sqgac fails, nothing further is compared, even when product reported true.
	if(! flag2) return;  /* no need to search. */
	flag1 = q1.propagate();
	flag2 = q2.propagate();
	assert (! flag2) || flag1 : "Found " + flag2 + " for sqgac and " +
	    flag1 + " for product";
	if(flag2 && (! same_domains(q1, q2))) {
	    System.out.println("different domains");
	    System.out.println("Product:");
	    q1.printdomains();
	    System.out.println("SQGAC:");
	    q2.printdomains();
	    assert false;
	}
	if(! flag2) return;
	q1.printdomains();
	// Five independent descents, each starting from the state left after the initial propagate.
	for(int i = 0; i < 5; i++) {
	    System.out.println("New descent.");
	    int levelsup;
	    // levelsup counts the assignments made in this descent, at most nine. It is also how many
	    // levels must be popped afterwards.
	    for(levelsup = 0; levelsup < 9; ) {
		// The descent continues only while some variable is neither unit nor has quant() true;
		// otherwise it ends.
		boolean constrained = false;
		for(int k = 0; k < 6; k++) {
		    if(! (vars[k].unit() || vars[k].quant())) {
			constrained = true;
			break;
		    }
		}
		if(constrained == false) break;
		System.out.println("Assignment possible.");
		int j = (int)(6 * Math.random()); 
		boolean bad = false;
		/* Ensure assignment may performed without losing entailment. */
		for(int k = j - 1; k >= 0; k--) {
		    // j is rejected if any earlier non-unit variable has a different quantifier from j. So
		    // all unfixed variables before j must share its quantifier.
		    if(((qvars[j].quant()) && (! vars[k].quant()) &&
			(! vars[k].unit())) ||
		       ((! qvars[j].quant()) && (vars[k].quant()) &&
			(! vars[k].unit()))) {
			bad = true;
		    }
		}
		// Redraws until j is neither unit nor rejected by the quantifier-order check above.
		while((vars[j].unit()) || (bad)) {
		    j = (int)(6 * Math.random());
		    bad = false;
		    for(int k = j - 1; k >= 0; k--) {
			if(((qvars[j].quant()) && (! vars[k].quant()) &&
			    (! vars[k].unit())) ||
			   ((! qvars[j].quant()) && (vars[k].quant()) &&
			    (! vars[k].unit()))) {
			    bad = true;
			}
		    }
		}
		// Rejection sampling: candidates fall roughly in -20..19, and one is kept only when it is
		// present in both copies of variable j, so the same value is assigned to each.
		int val = (int)(40 * Math.random() - 20);
		while((! vars[j].is_present(new IntNum(val))) ||
		      (! qvars[j].is_present(val))) {
		    val = (int)(40 * Math.random() - 20);
		}
		System.out.println("Test harness: Assigning variable " +
		    q2.variables.get(j) + " value " + val);

		// The level is pushed before instantiate, so the loop at the end of the descent also
		// undoes the assignment.
		levelsup++;
		q1.add_backtrack_level();
		q2.add_backtrack_level();
		q1.printdomains();
		q1.variables.get(j).instantiate(val);
		q2.variables.get(j).instantiate(val);
		for(int k = 0; k < 6; k++) {
		    assert ! vars[k].empty();
		    assert ! qvars[k].empty();
		}
		flag1 = q1.propagate();
		flag2 = q2.propagate();
		if(flag2 && (! flag1)) {
		    System.out.println("product:");
		    q1.printdomains();
		    System.out.println("sqgac:");
		    q2.printdomains();
		    assert false : "found " + flag1 + " for " +
			"product_constraint and " + flag2 + " for sqgac";
		}
		if(flag2 && (! same_domains(q1, q2))) {
		    System.out.println("different domains");
		    System.out.println("product:");
		    q1.printdomains();
		    System.out.println("sqgac:");
		    q2.printdomains();
		    assert(false);
		}
		// Once either side fails, no further assignments are tried in this descent.
		if(!(flag1 && flag2)) break;
	    }
	    // Pops exactly the levels pushed in this descent, restoring both problems for the next
	    // one.
	    for(int k = 0; k < levelsup; k++) {
		q1.backtrack();
		q2.backtrack();
	    }
	}
    }
    boolean same_domains(qcsp q1, qcsp q2) {
	assert q1.variables.size() == q2.variables.size();
	for(int i = 0; i < q1.variables.size(); i++) {
	    mid_domain v1 = q1.variables.get(i);
	    mid_domain v2 = q2.variables.get(i);
	    // Only signs are compared: lower bounds 3 and 5 count as equal, while -1 and 0 differ.
	    if(Integer.signum(v1.lowerbound()) != Integer.signum(v2.lowerbound())) {
		System.out.println("Difference in lowerbound:" + v1 + " lb1 " +
		    v1.lowerbound() + " lb2 " + v2.lowerbound());
		return false;
	    }
	    if(Integer.signum(v1.upperbound()) != Integer.signum(v2.upperbound())) {
		System.out.println("Difference in upperbound:" + v1 + " ub1 " +
		    v1.upperbound() + " ub2 " + v2.upperbound());
		return false;
	    }
	}
	return true;
    }
}
