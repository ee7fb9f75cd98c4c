/*
 * Runs a grid of random table-constraint benchmarks over density, arity, domain size and
 * constraint count, and prints the solve time of each propagator variant. main makes a fresh
 * object for each variant and calls runbunch, which seeds the shared Random and calls runarity.
 * runarity picks problem sizes and calls runtest many times. Each runtest builds one random
 * instance, solves it either in process or with an external solver executable, and returns elapsed
 * microseconds. Satisfiability and seek statistics come back through the fields ifsat, snstime and
 * snscount, which runarity reads right after each call.
 */
package queso.experiments;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

class ijcai07ex1 {
    Random r;
    stopwatch2 sw;

    /**
     * Static so that main's loop, runarity's size rules, runtest's tuple counts and the written
     * instance files all see the same current density; the subclass's main sets it too.
     */
    static double density;
    public static void main(String args[]){
        // Steps density by 0.3 from 0.2. Later branches compare it exactly against 0.2 and 0.8 to
        // pick sizes, start counts and repetition limits.
        for(density=0.2; density<=0.8; density+=0.3){	
            Ctype r1 = Ctype.reginlhomme;
            ijcai07ex1 e1 = new ijcai07ex1();
            System.out.println("Regin-Lhomme");
            e1.runbunch(r1);
            
            Ctype r2 = Ctype.nightingaleOneList;
            ijcai07ex1 e2 = new ijcai07ex1();
            System.out.println("Nightingale one list");
            e2.runbunch(r2);
            
            
            // The simplebacktrack variant runs at every density except the one equal to 0.8.
            if(density != 0.8){
                Ctype odd = Ctype.simplebacktrack;
                ijcai07ex1 eodd = new ijcai07ex1();
                System.out.println("Simple with backtracking");
                eodd.runbunch(odd);
            }
            
            Ctype r4 = Ctype.trie;
            ijcai07ex1 e4 = new ijcai07ex1();
            System.out.println("Trie");
            e4.runbunch(r4);

            Ctype r5 = Ctype.simple;
            ijcai07ex1 e5 = new ijcai07ex1();
            System.out.println("Simple");
            e5.runbunch(r5);
            
            Ctype r3 = Ctype.nightingale;
            ijcai07ex1 e3 = new ijcai07ex1();
            System.out.println("Nightingale");
            e3.runbunch(r3);
        }
    }

    /**
     * Reseeding with 12345 gives each variant the same random stream, so all variants are timed on
     * the same instances. Arity 5 runs once on its own, then again as the first step of the sweep
     * with a freshly reseeded stream.
     */
    void runbunch(Ctype cons){
        r = new Random(12345);
        runarity(5,cons);

        r = new Random(12345);
        for(int arity=5; arity<=11; arity+=2){
            runarity(arity,cons);
        }
    }


    /**
     * For each domain size d from 2 to 5, picks a variable count, then raises the number of
     * constraints until too few instances stay satisfiable. The instance count, summed time, seek
     * time, seek count and satisfiable count are printed for each constraint count.
     */
    public void runarity(int arity,Ctype cons) {
	System.out.println("arity:" + arity);
        for(int d=2;d<=5;d++){

            int numvars = 25;
            if(d==2)
                numvars = 25;
            else if(d==3)
                numvars = 13;
            else if(d==4)
                numvars = 8;
            else
                numvars = 7;

            //fewer variables at higher arity
            if(arity==7)
                numvars--;
            else if(arity==9)
                numvars -= 2;
            else if(arity==11)
                numvars -= 3;

            // At density 0.8 two more variables are removed. For example, arity 9 with d=3 gives
            // 13-2-2 = 9 variables.
            if(density==0.8)
                numvars=numvars-2;

            // break, not continue: once one d is too large for this arity, every larger d is
            // skipped too. Keeping arity <= numvars is also what lets runtest's distinct-variable
            // scope draw finish.
            if(arity>numvars || (arity==7&&d>=5) || (arity==9&&d>=4) || (arity==11&&d>=3))
                break;

            // At density 0.8 the count starts at 30 rather than 1.
            for(int numcons=(density==0.8)?30:1;numcons<=100;numcons++){
                long timeforsuite = 0;
                long timefortriesuitesns = 0;
                long trieseekcount = 0;
                int numsat=0;
                // Instances per constraint count: 50 at density 0.2, otherwise 20.
                int limit=(density==0.2)?50:20;
                for(int i = 0;i<limit;i++){
                    timeforsuite += runtest(d,cons,arity,numcons,numvars,i);
                    timefortriesuitesns += snstime;
                    trieseekcount += snscount;
                    numsat += (ifsat?1:0);
                }
                System.out.println("d:" + d + " numcons:" + numcons + " numvars:" + numvars + " time for suite:" + timeforsuite + " time for seekns:" + timefortriesuitesns + " snscount:" + trieseekcount + " numsat:" + numsat + "/" + limit );
                // Moves to the next constraint count only while more than a quarter of the
                // instances are satisfiable. With limit 20 the loop stops once numsat <= 5; with
                // limit 50, once numsat <= 12.
                if(numsat > limit/4)
                    ;
                else
                    break;
            }
        }
    }

    /**
     * Results of the most recent runtest call. Only the in-process path reassigns them; the
     * external-solver path returns without touching them.
     */
    boolean ifsat = false;
    long snstime = 0;
    long snscount = 0;
    /**
     * Builds numcons random constraints over numvars variables of domain size d. It draws from the
     * shared Random r, so results depend on the order of earlier calls. instance is used only in
     * the archived file name.
     */
    long runtest(int d,Ctype cons,int arity,int numcons,int numvars,int instance){
        sw = new stopwatch2();
	qcsp problem = new qcsp(false, //consistency
                                 false, //fc
                                 false, //gfc1
                                 false, //gfc
                                 false, //gacq
                                 false, //mddc
                                 false);//watchdegree
        // Variables are named x0, x1, … in index order.
        mid_domain [] allvars = new mid_domain[numvars];
        for(int i=0;i<numvars;i++)
            allvars[i] = new existential(d,problem,"x"+i);


        StringBuffer sb = new StringBuffer();

        if(cons == Ctype.miniontrie || cons == Ctype.minionn || cons == Ctype.minionnone || cons == Ctype.minionsimple || cons == Ctype.minionrl)
            printminionheader(sb,numvars,numcons,arity,d,density);

        for(int i=0;i<numcons;i++){
            mid_domain scope[] = new mid_domain[arity];
            // Rejection sampling: draws random variable indices until arity distinct variables are
            // chosen, so the scope has no repeats.
            for(int j=0;j<scope.length;){
                int index = (int)Math.floor(r.nextFloat()*numvars);
                if(!tuples.in(scope,allvars[index]))
                    scope[j++] = allvars[index];
            }

            int [] [] f;
            // Tuple count is density times d^arity, rounded. For example, d=2, arity=5, density
            // 0.2 gives 0.2*32 = 6.4, which rounds to 6 tuples.
            f = (tuples.generatetuples(arity,scope,r,Math.round((float)(density*Math.pow(d,arity)))));

            new table_predicate(f.clone());
            // Each propagator gets its own clone of the outer tuple array.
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
            else if(cons == Ctype.miniontrie || cons == Ctype.minionn || cons == Ctype.minionnone ||  cons == Ctype.minionsimple || cons == Ctype.minionrl)
                printminionconstraint(sb,scope,f);
        }

        // Requests a collection before the clock starts, so garbage from building the instance is
        // less likely to be collected inside the timed region.
        System.gc();

        //write the instance out and time an external Minion solver on it
        if(cons == Ctype.miniontrie || cons == Ctype.minionn || cons == Ctype.minionnone || cons == Ctype.minionsimple || cons == Ctype.minionrl){
            try{
                // The solver reads myinstance.minion. The copy in mininstances/ keeps every
                // instance under a name built from density, arity, d, numvars, numcons and
                // instance.
                File outfile = new File("myinstance.minion");
                FileWriter outfilestream = new FileWriter(outfile);
                outfilestream.write(sb.toString());
                outfilestream.close();
            }catch(IOException e){
                System.out.println("Problem writing myinstance.minion");
            }
            try{
                File outfile = new File("mininstances/looseness" + density + "-r" + arity + "-d" + d + "-n" + numvars + "-e" + numcons + "-instance" + instance + ".minion");
                FileWriter outfilestream = new FileWriter(outfile);
                outfilestream.write(sb.toString());
                outfilestream.close();
            }catch(IOException e){
                System.out.println("Problem writing myinstance.minion");
            }
            // The measured time includes process start-up and instance parsing as well as solving,
            // because the clock starts before exec and stops after waitFor.
            sw.zero();
            sw.start();
            Process proc = null;
            try{
                
                if(cons == Ctype.miniontrie){
                    proc = Runtime.getRuntime().exec("/home/user/bin/minion-tries.exe myinstance.minion");
                }
                else if(cons == Ctype.minionn){
                    proc = Runtime.getRuntime().exec("/home/user/bin/minion-nightingale.exe myinstance.minion");
                }
                else if(cons == Ctype.minionnone){
                    proc = Runtime.getRuntime().exec("/home/user/bin/minion-nightingaleone.exe myinstance.minion");
                }
                else if(cons == Ctype.minionrl){
                    proc = Runtime.getRuntime().exec("/home/user/bin/minion-reginlhomme.exe myinstance.minion");
                }
                else if(cons == Ctype.minionsimple){
                    proc = Runtime.getRuntime().exec("/home/user/bin/minion-table.exe myinstance.minion");
                }
            }catch(Exception e){
                throw new RuntimeException("Problem running solver", e);
            }
            try{
                // The assert only checks when assertions are enabled.
                int exit = proc.waitFor();//and time it too
                assert exit == 0;
            }catch(Exception e){
                System.out.println("Problem waiting");
            }
            sw.end();
            return sw.elapsedMicros();
        }


        sw.zero();
        stopwatch sw2 = new stopwatch();
        sw2.start();
        sw.start();
	// Only search is timed. The returned stopwatch2 reading is what gets added to the suite time.
	ifsat = problem.search();
        sw.end();
        sw2.end();


        snstime = 0;
        snscount = 0;
        // Casts every constraint to gac_schema, so this path requires every variant's constraint
        // to be a gac_schema. It sums per-constraint seek time and seek count where a stopwatch
        // exists.
        for(constraint ct: problem.constraints){
            if (((gac_schema)ct).sw != null) {
                snstime += ((gac_schema)ct).sw.elapsedMicros();
                snscount += ((gac_schema)ct).snscount;
            }
        }

        return sw.elapsedMicros();
    }

    /**
     * Writes the fixed instance header. It declares numvars variables with values 0..d-1, named x0
     * to x(numvars-1) to match runtest's names, with a one-letter entry per variable in the second
     * list.
     */
    void printminionheader(StringBuffer sb,int numvars,int numcons,int arity,int d,double density){
        sb.append("MINION 1\n");
        sb.append("# n=" + numvars + " e=" + numcons + " r=" + arity + " d=" + d + " density=" + density + "\n");
        sb.append("0\n0\n0\n" + numvars + "\n" + "0 " + (d-1) + " " + numvars + "\n");
        sb.append("0\n");
        sb.append("[");
        for(int i=0;i<numvars-1;i++)
            sb.append("x"+i+",");
        sb.append("x"+(numvars-1) + "]\n");
        sb.append("[");
        for(int i=0;i<numvars-1;i++)
            sb.append("a,");
        sb.append("a]\n");
        sb.append("0\n1\n[[");
        for(int i=0;i<numvars-1;i++)
            sb.append("x"+i+",");
        sb.append("x"+(numvars-1) + "]]\n0\n");
        sb.append("objective none\n");
        sb.append("print m0\n");
    }

    /**
     * Appends one table constraint: the scope as x followed by each variable's id(), then every
     * tuple as <v1,…,vk> on its own line.
     */
    void printminionconstraint(StringBuffer sb,mid_domain scope[],int f[][]){
        sb.append("table([");
        for(int i=0;i<scope.length;i++)
            sb.append("x" + scope[i].id() + ",");
        // Removes the comma after the last variable, so the scope must have at least one variable.
        sb.deleteCharAt(sb.length()-1);
        sb.append("],\n{");
        for(int i=0;i<f.length;i++){
            sb.append("<");
            for(int j=0;j<f[i].length;j++){
                sb.append(f[i][j]);
                if(j!=f[i].length-1)
                    sb.append(",");
            }
            sb.append(">,\n");
        }
        // These two deletions remove the final ",\n" after the last tuple, so f must have at least
        // one tuple.
        sb.deleteCharAt(sb.length()-1);
        sb.deleteCharAt(sb.length()-1);
        sb.append("})\n");
    }
}
