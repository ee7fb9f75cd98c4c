/*
 * Times one fixed configuration at looseness 0.8 with the qcspsolve kind. The runbunch override
 * drops the parent's sweep and passes ten instances of 45 arity-5 constraints, over 10 variables
 * of domain size 6, through the parent's runtest.
 */
package queso.experiments;

import java.util.Random;

class chgen_experiment_vsqcspsolve2 extends chgen_experiment_vsqbf {
    
    public static void main(String[] args) {
	
	looseness = 0.8;
	
	System.out.println("looseness:" + looseness);
	
	Ctype t = Ctype.qcspsolve;
	chgen_experiment_vsqcspsolve2 m = new chgen_experiment_vsqcspsolve2();
	m.random = new Random(12345);
	System.out.println("QCSP-Solve");
	m.runbunch(t);
	
    }
    
    void runbunch(Ctype kind) {
	
        int r=5;
	
	System.out.println("arity:" + r);
	
	// At this size each table gets round(0.8*6^5) = 6221 of the 7776 tuples.
	int d=6;
	// With 10 variables, runtest makes only index 5 universal.
	int numvars = 10;
	
	{			    
	    
	    int maxnumcons = (looseness <= 0.3)? 15 : (looseness <= 0.5)? 30 : 45;
	    
	    {
		long total = 0;
		long total_snstime = 0;
		long total_snscount = 0;
		int numsat = 0;
		int reps = 10;
		int sumnodes = 0;
		int numcons = 45;
		for (int i=0 ; i <  reps ; ++i) {
		    
		    total += runtest(d,kind,r,numcons,numvars,"myinstance.qcsp");
		    total_snstime += snstime;
		    total_snscount += snscount;
		    numsat += ifsat? 1 : 0;
		    sumnodes += nodes;
		}
		
		// Prints the summed microseconds, the satisfiable count and the summed nodes over the ten
		// runs.
		System.out.println("d:" + d + " numcons:" + numcons + " numvars:" + numvars +" time for suite:" + total + " numsat:" + numsat + "/" + reps + " sumnodes:" + sumnodes);
		
	    }
	}
	
    }
}
