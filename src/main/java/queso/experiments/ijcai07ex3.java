/*
 * Benchmarks each propagator variant on large random table constraints: arity 20, domain size 2,
 * 40 variables, and 30000 tuples per constraint. The constraint count rises from 1 while the
 * instance stays satisfiable. runit sets the static parameters and runs every variant with its own
 * object and a Random reseeded to 12345. runtest times establish plus search and reports seek
 * statistics through fields.
 */
package queso.experiments;

import java.util.Random;

import queso.constraints.constraint;
import queso.constraints.gac_schema;
import queso.constraints.gac_schema_positive;
import queso.constraints.nightingaletuples;
import queso.constraints.reginlhomme;
import queso.constraints.table_predicate;
import queso.constraints.trieconstraint;
import queso.constraints.tuples;
import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stopwatch;
import queso.core.stopwatch2;

class ijcai07ex3 {
    Random r;
    stopwatch2 sw;

    static double density;
    static int numtuples;
    /**
     * Runs the whole set twice. Each runit call resets the statics and reseeds, so both passes
     * build the same instances.
     */
    public static void main(String args[]){
	runit();
	runit();
    }

    static void runit(){
	// Only printed. It equals 30000 / 2^20 to the digits shown, that is, the tuple count divided
	// by the number of all 20-ary binary tuples.
	density = 0.0286102294;
	numtuples = 30000;

	System.out.println("Density:" + density);

        Ctype r1 = Ctype.reginlhomme;
        ijcai07ex3 e1 = new ijcai07ex3();
        e1.r = new Random(12345);
        System.out.println("Regin-Lhomme");
        e1.runbunch(r1);

        r1 = Ctype.nightingale;
        e1 = new ijcai07ex3();
        e1.r = new Random(12345);
        System.out.println("Nightingale");
        e1.runbunch(r1);

        r1 = Ctype.trie;
        e1 = new ijcai07ex3();
        e1.r = new Random(12345);
        System.out.println("Trie");
        e1.runbunch(r1);

        r1 = Ctype.simple;
        e1 = new ijcai07ex3();
        e1.r = new Random(12345);
        System.out.println("Simple");
        e1.runbunch(r1);

        r1 = Ctype.nightingaleOneList;
        e1 = new ijcai07ex3();
        e1.r = new Random(12345);
        System.out.println("Nightingale one list");
        e1.runbunch(r1);


        r1 = Ctype.simplebacktrack;
        e1 = new ijcai07ex3();
        e1.r = new Random(12345);
        System.out.println("Simple with backtracking pointers");
        e1.runbunch(r1);

    }

    void runbunch(Ctype cons){

        // Arity 20 with d=2 gives 2^20 = 1048576 possible tuples per scope.
        int arity=20;

        int d = 2;
        // Twice as many variables as the arity, so runtest's distinct-variable draw can always
        // fill a scope.
        int numvars = arity*2;
        
        for(int numcons=1;numcons<=5;numcons++){
            long tottimeforsuite = 0;
            long tottimefortriesuitesns = 0;
            long tottrieseekcount = 0;
            int numsat=0;
            int limit=1;
            for(int i = 0;i<limit;i++){
                tottimeforsuite += runtest(d,cons,arity,numcons,numvars);
                tottimefortriesuitesns += snstime;
                tottrieseekcount += snscount;
                numsat += (ifsat?1:0);
            }
            System.out.println("d:" + d + " numcons:" + numcons + " numvars:" + numvars + " time for suite:" + tottimeforsuite + " time for seekns:" + tottimefortriesuitesns + " snscount:" + tottrieseekcount + " numsat:" + numsat + "/" + limit );
            // limit is 1, so limit/4 is 0 and the loop continues only while the single instance is
            // satisfiable.
            if(numsat>limit/4)
                ;
            else
                break;
        }
    }

    boolean ifsat = false;
    long snstime = 0;
    long snscount = 0;
    long runtest(int d,Ctype cons,int arity,int numcons,int numvars){
        sw = new stopwatch2();
	qcsp problem = new qcsp();
        mid_domain [] allvars = new mid_domain[numvars];
        for(int i=0;i<numvars;i++) allvars[i] = new existential(d,problem,"x"+i);
        for(int i=0;i<numcons;i++){
            mid_domain scope[] = new mid_domain[arity];
            // Draws random indices until 20 distinct variables are chosen.
            for(int j=0;j<scope.length;){
                int index = (int)Math.floor(r.nextFloat()*numvars);
                if(!tuples.in(scope,allvars[index]))
                    scope[j++] = allvars[index];
            }
            int [] [] f;
            // A fixed 30000 tuples per constraint, independent of density.
            f = (tuples.generatetuples(arity,scope,r,numtuples));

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
            else if(cons == Ctype.simplebacktrack)
                new gac_schema_positive(scope,problem,f.clone());
        }

        System.gc();


        sw.zero();
        stopwatch sw2 = new stopwatch();
        sw2.start();
        sw.start();

        // establish runs inside the timed region, before search.
        problem.establish();

        ifsat = problem.search();
        sw.end();
        sw2.end();
        snstime = 0;
        snscount = 0;
        // Casts every constraint to gac_schema, as in the first experiment. Seek time and seek
        // count are summed only over constraints whose stopwatch is set.
        for(constraint ct: problem.constraints)
            if (((gac_schema)ct).sw != null) {
                snstime += ((gac_schema)ct).sw.elapsedMicros();
                snscount += ((gac_schema)ct).snscount;
            }

        return sw.elapsedMicros();
    }

}
