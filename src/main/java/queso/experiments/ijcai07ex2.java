/*
 * Builds a single random table constraint over all six variables of domain size 14 for each
 * propagator variant. It times tuple generation, constraint construction and the establish step,
 * then prints the resulting domains. Each variant gets its own object with a Random reseeded to
 * 12345, so all variants start from the same random stream.
 */
package queso.experiments;

import java.util.Random;

import queso.constraints.nightingaletuples;
import queso.constraints.reginlhomme;
import queso.constraints.table_predicate;
import queso.constraints.trieconstraint;
import queso.constraints.tuples;
import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stopwatch;

class ijcai07ex2 {
    Random r;
    stopwatch sw;

    public static void main(String args[]){
        Ctype r1 = Ctype.reginlhomme;
        ijcai07ex2 e1 = new ijcai07ex2();
         // The seed is set directly here because this class's runbunch does not reseed.
         e1.r = new Random(12345);
         System.out.println(r1);
        e1.runbunch(r1);


        Ctype r3 = Ctype.nightingale;
        ijcai07ex2 e3 = new ijcai07ex2();
         e3.r = new Random(12345);
        System.out.println("Nightingale");
        e3.runbunch(r3);

        r1 = Ctype.trie;
         e1 = new ijcai07ex2();
         e1.r = new Random(12345);
         System.out.println("Trie");
         e1.runbunch(r1);
	
	r1 = Ctype.simple;
	e1 = new ijcai07ex2();
	e1.r = new Random(12345);
	System.out.println("Simple");
	e1.runbunch(r1);

        r1 = Ctype.nightingaleOneList;
	e1 = new ijcai07ex2();
	e1.r = new Random(12345);
	System.out.println("Nightingale one list");
	e1.runbunch(r1);

    }

    /**
     * One instance, one constraint, arity 6, d=14. limit is 1, so the suite time is the establish
     * time of a single run.
     */
    void runbunch(Ctype cons){

        int arity=6;

        System.out.println("arity:" + arity);
        int d = 14;
        // With numvars equal to arity, runtest's scope is the whole variable array, not a random
        // subset.
        int numvars = arity;
        int numcons = 1;

        
        long tottimeforsuite = 0;
        int numsat=0;
        int limit=1;
        for(int i = 0;i<limit;i++){
            tottimeforsuite += runtest(d,cons,arity,numcons,numvars);
            numsat += (ifsat?1:0);
        }
        System.out.println("d:" + d + " numcons:" + numcons + " numvars:" + numvars + "time for suite:" + tottimeforsuite + " numsat:" + numsat + "/" + limit );
    }

    boolean ifsat = false;
    int totalnodes=0;
    long snstime=0;
    long runtest(int d,Ctype cons,int arity,int numcons,int numvars){
        // Each run gets a new stopwatch. It is reused for generation, construction and establish,
        // and each printed or returned reading is taken right after the matching end().
        sw = new stopwatch("GMT");
	qcsp problem = new qcsp();
        mid_domain [] allvars = new mid_domain[numvars];
        for(int i=0;i<numvars;i++) allvars[i] = new existential(d,problem,"x"+i);
        for(int i=0;i<numcons;i++){
            mid_domain scope[] = allvars;
            int [] [] f;
            sw.start();
            // Passes 0.1 as the probability argument to generateprobability, not a fixed tuple
            // count.
            f = (tuples.generateprobability(arity,scope,r,(float)0.1));
            sw.end();
            

            sw.start();


            new table_predicate(f.clone());
            if(cons == Ctype.reginlhomme)
                new reginlhomme(scope,problem,f.clone());
            else if(cons == Ctype.nightingale)
                new nightingaletuples(scope,problem,f.clone());
             else if(cons == Ctype.nightingaleOneList)
                 new nightingaletuples(scope,problem,f.clone(),false,true);
             else if(cons == Ctype.simple)
                 new nightingaletuples(scope,problem,f.clone(),true,false);
            else if(cons == Ctype.trie)
                new trieconstraint(scope,problem,f.clone());
            sw.end();
            System.out.println("Building table or trie took " + sw.elapsedMillis());
        }
        // Only establish is timed for the return value. Search is never run here.
        sw.start();
        problem.establish();
        sw.end();
        problem.printdomains();
        // Returns milliseconds, unlike the other experiments, which return microseconds.
        return sw.elapsedMillis();
    }

}
