/*
 * Randomly cross-checks product_constraint against a generic sqgac constraint built from
 * product_predicate, using two copies of one six-variable problem. Each round gives q1 and q2
 * identical variables, quantifiers and bounds, and passes the same coefficients 1, 1 and index xi
 * to both. It then compares their establish results, and finally q1's search result with q2's
 * establish result.
 */
package queso.constraints;

import gnu.math.IntNum;

import queso.core.existential;
import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

class product_constraint_test3 {
    public static void main(String[] args) {
	product_constraint_test3 pc = new product_constraint_test3();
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
	    // About one variable in five is universal. Each of the five bound pairs spans nine units,
	    // so every domain lies within -12..12.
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
	// Casting truncates toward zero, so xi lands in 0..5 and picks which variable stands alone on
	// the right-hand side.
	int xi = (int)(6 * Math.random());
	assert (xi >= 0) && (xi <= 5);
	product_constraint p = new product_constraint(vars, xi, new IntNum(1),
						      new IntNum(1), q1);
	product_predicate ppred = new product_predicate(1, 1, xi);
	sqgac g = new sqgac(qvars, q2, ppred);
	boolean flag1 = q1.establish();
	boolean flag2 = q2.establish();
	System.out.println(p);
	// Only one direction is checked here: a true from sqgac must be matched by a true from
	// product_constraint, while product may report true where sqgac does not.
	assert(!flag2) || flag1 : "SQGAC found true and product found false";
	if(flag1) flag1 = q1.search();  /* only search if establish succeeded. */
	System.out.println(p);
	System.out.println("flag1=" + flag1 + ", flag2=" + flag2);
	// flag2 comes from establish alone, so this requires sqgac's establish result to equal the
	// outcome of a full search over q1.
	assert flag1 == flag2 : "Truth values do not match";
    }
}
