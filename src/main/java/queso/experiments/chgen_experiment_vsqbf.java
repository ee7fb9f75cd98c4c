/*
 * Runs timing experiments on random quantified constraint problems. runbunch sweeps arity and the
 * number of constraints, and calls runtest ten times per setting. Each runtest builds one random
 * instance and times it in one of two ways: with a propagator of the internal qcsp solver, or by
 * writing an instance file and waiting for an external solver process. runtest leaves ifsat,
 * nodes, snstime and snscount in fields, and runbunch reads them right after each call, before the
 * next runtest overwrites them. looseness is static, so it must be set before any runner starts.
 */
package queso.experiments;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import queso.constraints.constraint;
import queso.constraints.gac_schema;
import queso.constraints.gac_schema_positive;
import queso.constraints.gac_schema_predicate;
import queso.constraints.nightingaletuples;
import queso.constraints.sqgac;
import queso.constraints.table_predicate;
import queso.constraints.tuples;
import queso.constraints.varcompare;
import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stopwatch;
import queso.core.stopwatch2;
import queso.core.universal;
import queso.encoding.encoding;

class chgen_experiment_vsqbf {

    /**
     * Must be set by the caller before runbunch; runtest draws both constraint scopes and table
     * tuples from it.
     */
    Random random;
    stopwatch2 watch;
    /**
     * Fraction of all d^r tuples that each constraint table receives; main assigns it before
     * creating runners.
     */
    static double looseness;
    /**
     * Totals over the leading gac_schema constraints after an internal solve; zeroed for each
     * internal run, untouched by external runs.
     */
    long snstime;
    long snscount;

    public static void main(String[] args) {
	
	looseness = 0.2;
	
	// Three passes, with looseness at about 0.2, 0.5 and 0.8; the next step passes 0.8 and ends
	// the loop.
	while (looseness <= 0.8) {
            
	    System.out.println("looseness:" + looseness);
	    
	    Ctype t = Ctype.sqgac;
	    chgen_experiment_vsqbf m = new chgen_experiment_vsqbf();
	    // Each kind gets a fresh runner reseeded with the same value, so every kind starts from
	    // identical random state.
	    m.random = new Random(12345);
	    System.out.println("SQGAC");
	    m.runbunch(t);
	    
	    t = Ctype.gspredicate;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("WQGAC-predicate");
	    m.runbunch(t);
	    
	    t = Ctype.nightingale;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("nightingale");
	    m.runbunch(t);
	    
	    t = Ctype.nightingaleOneList;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("nightingaleOneList");
	    m.runbunch(t);
	    
	    t = Ctype.gspositive;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("WQGAC-positive");
	    m.runbunch(t);
	    
	    // The five internal kinds are run a second time in the same order, each again from the
	    // fresh seed.
	    t = Ctype.sqgac;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("SQGAC");
	    m.runbunch(t);
	    
	    t = Ctype.gspredicate;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("WQGAC-predicate");
	    m.runbunch(t);
	    
	    t = Ctype.nightingale;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("nightingale");
	    m.runbunch(t);
	    
	    t = Ctype.nightingaleOneList;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("nightingaleOneList");
	    m.runbunch(t);
	    
	    t = Ctype.gspositive;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("WQGAC-positive");
	    m.runbunch(t);
	    
	    // The remaining kinds go through an instance file and an external solver process.
	    t = Ctype.qbfcsbj;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("QBF csbj");
	    m.runbunch(t);
	    
	    t = Ctype.qbfquantor;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("QBF Quantor");
	    m.runbunch(t);
	    
	    t = Ctype.qbfskizzo;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("QBF Skizzo");
	    m.runbunch(t);
	    
	    t = Ctype.qbfquberel;
	    m = new chgen_experiment_vsqbf();
	    m.random = new Random(12345);
	    System.out.println("QBF Qube Rel");
	    m.runbunch(t);
	    
	    looseness += 0.3;
	}
    }

    /**
     * For one kind, sweeps arity 3 to 10 at domain size 2 and prints, per constraint count, the
     * summed microseconds, the satisfiable count and the summed search nodes over the repetitions.
     */
    void runbunch(Ctype kind) {

	for (int r=3 ; r<=10 ; ++r) {
	    
	    System.out.println("arity:" + r);
		
	    int d=2;
	    // Stop once the arity is too large for this domain size.
	    if ((r > (looseness == 0.2? 30 : 25)) || (r==7 && d>=5) || (r==9 && d>=4) || (r==11 && d>=3))
		break;
	    {
		
		// 20 constraints at most on the 0.2 pass, 30 on the later passes.
		int maxnumcons = (looseness <= 0.3)? 20 : 30;
		
		for (int numcons = 1 ; numcons <= maxnumcons ; ++numcons) {
		    long total = 0;
		    long total_snstime = 0;
		    long total_snscount = 0;
		    int numsat = 0;
		    int reps = 10;
		    int sumnodes = 0;
		    for (int i=0 ; i <  reps ; ++i) {
			
			// The variable count is 30 only while looseness is exactly the 0.2 literal, and 25
			// otherwise; the name is used only by the encoding kinds.
			total += runtest(d,kind,r,numcons, (looseness == 0.2? 30 : 25),"vsqcspsolve_d" + d + "_r" + r + "_e" + numcons + "_i" + i);
			total_snstime += snstime;
			total_snscount += snscount;
			numsat += ifsat? 1 : 0;
			sumnodes += nodes;
		    }
		    System.out.println("d:" + d + " numcons:" + numcons + " numvars:" + (looseness == 0.2? 30 : 25) + " time for suite:" + total + " numsat:" + numsat + "/" + reps + " sumnodes:" + sumnodes);
		}
	    }
	}
    }
    

    
    /**
     * Outcome of the most recent runtest.
     */
    boolean ifsat = false;
    /**
     * Search nodes from the last internal solve; external kinds do not update it, so it keeps its
     * previous value.
     */
    int nodes;
    /**
     * Static clause count for the QDIMACS header, reset at the start of each runtest and grown by
     * genclauses.
     */
    static int numclauses;

    /**
     * Returns the solve time in microseconds. It returns 0, with ifsat false, as soon as a table
     * size rounds to zero, before any solving.
     */
    long runtest(int d, Ctype kind, int r, int numcons, int numvars, String name) {
	
	
	
	watch = new stopwatch2();
	qcsp q = new qcsp(false, false, false, false, false);
	
	mid_domain[] vars = new mid_domain[numvars];
	
	for (int i=0 ; i<vars.length ; ++i) {
	    // Indices 5, 11, 17 and 23 become universal when they exist: four universals with 25 or 30
	    // variables, only one with 10; array order is also the quantifier order written to
	    // QDIMACS.
	    if (i == 5 || i == 11 || i == 17 || i == 23) {
		vars[i] = new universal(d,q,"ux"+i);
	    }
	    else {
		vars[i] = new existential(d,q,"ex"+i);
	    }
	}

	numclauses = 0;	
	StringBuffer t = new StringBuffer();

	for (int i=0 ; i < numcons ; ++i) {

	    mid_domain[] vs = new mid_domain[r];
	    for (int j=0 ; j<vs.length ; ++j) {
		int rand;
		// Rejection sampling for r distinct variables in the scope; it only ends if r does not
		// exceed numvars.
		while (true) {
		    // nextFloat is in [0,1), so rand ranges over 0 to numvars-1.
		    rand = (int) Math.floor(random.nextFloat() * numvars);
		    if (!tuples.in(vs, vars[rand]))
			break;
		}
		vs[j] = vars[rand];
	    }
	    Arrays.sort(vs, new varcompare());

	    // Example: looseness 0.2, d=2, r=3 gives 0.2*8=1.6, which rounds to 2 tuples; looseness
	    // 0.8, d=6, r=5 gives 6220.8, which rounds to 6221.
	    int tsize = Math.round((float) (looseness * Math.pow(d,r)));
	    if (tsize == 0) {
		ifsat = false;
		return(0);
	    }
		
	    int[][] ts = tuples.generatetuples(r,vs,random,tsize);
	    // clone on an int[][] copies only the outer array, so the rows stay shared with ts.
	    table_predicate tp = new table_predicate(ts.clone());
	    
	    if (kind == Ctype.sqgac || kind == Ctype.qcspsolve || kind == Ctype.blocksolve) {
		sqgac cc = new sqgac(vs,q,tp);
	    }
	    else if (kind == Ctype.gspredicate) {
		gac_schema_predicate gs = new gac_schema_predicate(vs,q,tp);
	    }
	    else if (kind == Ctype.gspositive) {
		gac_schema_positive gs = new gac_schema_positive(vs,q,ts.clone());
	    }
	    else if (kind == Ctype.nightingale) {
		nightingaletuples nt = new nightingaletuples(vs,q,tp,true,true);
	    }
	    else if (kind == Ctype.nightingaleOneList) {
		nightingaletuples nt = new nightingaletuples(vs,q,tp,false,true);
	    }
	    else if (kind == Ctype.qbfquantor || kind == Ctype.qbfquberel || kind == Ctype.qbfqubebj
		     || kind == Ctype.qbfskizzo || kind == Ctype.qbfcsbj) {
		genclauses(ts, t, vs);
	    }
	}
	
	// A collection is requested before timing, so the garbage from generating the instance is less
	// likely to be collected inside the timed section.
	System.gc();
	
	if (kind == Ctype.qbfquantor || kind == Ctype.qbfquberel || kind == Ctype.qbfqubebj 
	    || kind == Ctype.qbfskizzo || kind == Ctype.qbfcsbj) {
	    // Prepends the header and quantifier prefix to the clauses, then writes the file that the
	    // solver reads.
	    printqbfinstance(t, vars);
	    // The time covers launching the external solver and waiting for it to exit; the solver
	    // sets ifsat.
	    watch.zero();
	    watch.start();
	    runqbfsolvers(kind);
	    watch.end();
	    return(watch.elapsedMicros());
	} else if (kind == Ctype.qcspsolve || kind == Ctype.blocksolve) {
	    encoding.qcspencodeproblem(q,name);
	    watch.zero();
	    watch.start();
	    ifsat = runbinarysolver(kind);
	    watch.end();
	    return(watch.elapsedMicros());
	} else {
	    // Solve the generated problem with the internal QCSP solver.
	    watch.zero();
	    stopwatch bwatch = new stopwatch();
	    bwatch.start();
	    watch.start();
	    // Search runs only when the initial propagation did not already fail.
	    ifsat = q.establish();
	    if (ifsat)
		ifsat = q.search();
	    watch.end();
	    bwatch.end();
	    nodes = q.numnodes;
	    snstime = 0;
	    snscount = 0;
	    // Sums only the leading run of gac_schema constraints; the loop stops at the first
	    // constraint of any other type.
	    for (constraint ct : q.constraints) {
		if (!(ct instanceof gac_schema))
		    break;
		if (((gac_schema) ct).sw != null) {
		    snstime += ((gac_schema) ct).sw.elapsedMicros();
		    snscount += ((gac_schema) ct).snscount;
		}
	    }
	    return(watch.elapsedMicros());
	}
    }

    /**
     * The header gives the variable and clause counts. Each variable then gets its own prefix line
     * in array order: "a" when quant() is true, "e" otherwise. Ids are shifted by one because
     * DIMACS variables start at 1 and 0 ends a line.
     */
    void printqbfinstance(StringBuffer t, mid_domain[] vs) {
	String r = "p cnf " + vs.length + " " + numclauses + "\n";
	for (int i=0; i<vs.length; ++i) {
	    if (vs[i].quant())
		r += "a " + (vs[i].id() + 1) + " 0\n";
	    else
		r += "e " + (vs[i].id() + 1) + " 0\n";
	}
	// Modifies the caller's buffer in place. Any IOException is only reported, so the solver may
	// then read an older file.
	t.insert(0, r);
	try {
	    File f = new File("myinstance.qdimacs");
	    FileWriter fw = new FileWriter(f);
	    fw.write(t.toString());
	    fw.close();
	} catch (IOException iox) {
	    System.out.println("Problem writing myinstance.qdimacs");
	}
    }

    /**
     * Chooses the solver executable by kind, waits for it to exit and sets ifsat from its standard
     * output.
     */
    void runqbfsolvers(Ctype kind) {
	Process p = null;
	try {
	    if (kind == Ctype.qbfcsbj)
		p = Runtime.getRuntime().exec("/home/solver/bin/csbj myinstance.qdimacs");
	    else if (kind == Ctype.qbfquantor)
		p = Runtime.getRuntime().exec("/home/solver/bin/quantor myinstance.qdimacs");
	    else if (kind == Ctype.qbfquberel)
		p = Runtime.getRuntime().exec("/home/solver/bin/quberel myinstance.qdimacs");
	    else if (kind == Ctype.qbfqubebj)
		p = Runtime.getRuntime().exec("/home/solver/bin/qubebj myinstance.qdimacs");
	    else if (kind == Ctype.qbfskizzo)
		p = Runtime.getRuntime().exec("/home/solver/bin/skizzo myinstance.qdimacs");
	} catch (Exception x) {
	    // A failure to launch aborts the whole experiment.
	    throw new RuntimeException("Problem running solver", x);
	}
	try {
	    p.waitFor();
	    BufferedInputStream bi = new BufferedInputStream(p.getInputStream());
	    byte[] bytes = new byte[bi.available()];
	    bi.read(bytes);
	    // The QDIMACS answer line is "s cnf 1 ..." for a true instance and "s cnf 0 ..." for a false one.
	    ifsat = new String(bytes).contains("s cnf 1");
	} catch (Exception x) {
	    // A failure here leaves ifsat at its value from the previous run.
	    System.out.println("Problem waiting");
	}
    }

    /**
     * Returns the result rather than setting the field, because its local ifsat shadows the field;
     * the caller stores the result.
     */
    boolean runbinarysolver(Ctype kind) {
	Process p = null;
	boolean ifsat = false;
	if (kind == Ctype.qcspsolve) {
	    try {
		p = Runtime.getRuntime().exec("/home/solver/qcspsolve/qcspsolve-new myinstance.qcsp");
	    } catch (Exception x) {
		throw new RuntimeException("Problem running solver", x);
	    }
	    try {
		p.waitFor();
		BufferedInputStream bi = new BufferedInputStream(p.getInputStream());
		byte[] bytes = new byte[bi.available()];
		bi.read(bytes);
		String ret = new String(bytes);
		String[] retarr = ret.split(":");
		// The result is read from the second character of the last colon-separated field: output
		// ending in ": true" gives " true", whose character 1 is "t".
		ifsat = (retarr[retarr.length - 1].substring(1,2).compareTo("t") == 0);
	    } catch (Exception x) {
		throw new RuntimeException("Problem waiting", x);
	    }
	} else if (kind == Ctype.blocksolve) {
	    try {
		p = Runtime.getRuntime().exec("java -Djava.library.path=/home/solver/BlockSolve/ -jar /home/solver/BlockSolve/blocksolve.jar myinstance.qcsp false");
	    } catch (Exception x) {
		throw new RuntimeException("Problem running solver", x);
	    }
	    try {
		p.waitFor();
		BufferedInputStream bi = new BufferedInputStream(p.getInputStream());
		byte[] bytes = new byte[bi.available()];
		bi.read(bytes);
		String ret = new String(bytes);
		String[] retarr = ret.split(":");
		// True only when the text before the first colon is exactly "true".
		ifsat = (retarr[0].compareTo("true") == 0);
	    } catch (Exception x) {
		// Unlike the other solver, a failure here is only printed, and the method returns false.
		System.out.println("Problem waiting");
	    }
	} else {
	    // Only active with assertions enabled; otherwise an unknown kind returns false.
	    assert(false);
	}
	return(ifsat);
    }


    
    /**
     * Each row of the table returned by fliptable becomes one clause. Position j uses variable
     * id+1, negated when the row holds a nonzero value. Example: row {0,1,1} over ids 2,5,7 gives
     * "3 -6 -8 0".
     */
    void genclauses(int[][] ts, StringBuffer t, mid_domain[] vs) {
	int[][] fs = tuples.fliptable(ts, vs);
	numclauses += fs.length;
	for (int i=0 ; i<fs.length ; ++i) {
	    for (int j=0 ; j<fs[i].length ; ++j) {
		t.append((vs[j].id() + 1) * (fs[i][j] == 0? 1 : -1));
		t.append(" ");
	    }
	    t.append("0\n");
	}
    }
}
