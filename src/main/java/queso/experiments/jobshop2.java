package queso.experiments;

import gnu.math.IntNum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.UncheckedIOException;
import java.util.Arrays;

import queso.constraints.comparison_constraint;
import queso.constraints.e_comparison;
import queso.constraints.max_constraint;
import queso.constraints.or_constraint;
import queso.constraints.or_constraint_values;
import queso.constraints.product_constraint;
import queso.constraints.sum_constraint;
import queso.core.bexistential;
import queso.core.existential;
import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.stopwatch;
import queso.core.universal;

/**
 * A jobshop problem with machine faults. At each of <i>p</i> discrete time
 * points, each machine in the jobshop environment has a chance of breaking
 * down.
 * 
 * The aim is to minimize the expected makespan, where the makespan is the
 * completion time of the last job.
 */
public class jobshop2 {
	public static void main(String args[]) {
		// These warm-up runs go through the same path as the experiment, and their results are
		// printed like any other.
		System.out.println("Warming up.");
		runit("prob/la01-5x5.prb", true, 600, 3, false, 5, false, 80, true);
		runit("prob/la01-5x5.prb", true, 600, 3, false, 1, false, 50, true);
		runit("prob/la01-5x5.prb", true, 600, 3, false, 1, false, 50, true);
		runit("prob/la01-5x5.prb", true, 600, 3, false, 1, false, 50, true);

		System.out.println("Starting the experiment again with the additional lookahead");
		experiment(true);
	}

	/**
	 * For each of the ten instances there is one run with fault percentage 1 and service length
	 * 50, then eight runs with fault percentage 5 and service lengths 10 to 80.
	 */
	private static void experiment(boolean lookahead) {
		runit("prob/la01-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la01-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la02-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la02-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la03-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la03-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la04-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la04-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la05-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la05-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la06-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la06-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la07-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la07-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la08-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la08-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la09-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la09-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}

		runit("prob/la10-5x5.prb", true, 600, 3, false, 1, false, 50, lookahead);
		for (int serv = 10; serv <= 80; serv += 10) {
			runit("prob/la10-5x5.prb", true, 600, 3, false, 5, false, serv, lookahead);
		}
	}

	private static int getnumber(StreamTokenizer st) {
		try {
			st.nextToken();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (st.ttype != StreamTokenizer.TT_NUMBER) {
			throw new NumberFormatException("Error in getnumber");
		}

		// An I/O error or a non-number token throws, and runit reports the file as unreadable.
		return (int) st.nval;
	}

	// reads file into machine, duration

	static void runit(String rulesfile, boolean optimize, int maxtime, int p, boolean tree, int faultpercent,
			boolean trues, int servicelength, boolean lookahead) {

		int[][] machine_dummy = new int[0][];
		int[][] duration_dummy = new int[0][];

		int numjobs_dummy = 0, nummachines_dummy = 0;

		// In this output, "pers:" is the number of time points p and "p:" is the fault percentage.
		System.out.println("fn:" + rulesfile + " opt:" + optimize + " maxms:" + maxtime + " pers:" + p + " tree:"
				+ tree + " p:" + faultpercent + " trues:" + trues + " servicelen:" + servicelength);

		try {
			File tempF = new File(rulesfile);
			FileReader tempR = new FileReader(tempF);
			BufferedReader in = new BufferedReader(tempR);
			int chr;

			// skip the header line
			while ((chr = in.read()) != '\n' && chr != -1)
				; // assume the whitespace will be ignored by the
				  // streamtokenizer

			StreamTokenizer stk = new StreamTokenizer(in);
			stk.eolIsSignificant(false);


			numjobs_dummy = getnumber(stk);

			nummachines_dummy = getnumber(stk);
			System.out.println(numjobs_dummy + " " + nummachines_dummy + "\n");

			machine_dummy = new int[numjobs_dummy][nummachines_dummy];
			duration_dummy = new int[numjobs_dummy][nummachines_dummy];
			for (int i = 0; i < numjobs_dummy; i++)
			{
				for (int j = 0; j < nummachines_dummy; j++) {
					machine_dummy[i][j] = getnumber(stk);

					duration_dummy[i][j] = getnumber(stk);

					System.out.print(machine_dummy[i][j] + " " + duration_dummy[i][j] + "   ");
				}
				System.out.println();
			}
			in.close();

		} catch (Exception e) {
			System.out.println("Problem reading " + rulesfile);
			return;
		}

		// An unreadable or malformed file ends the run above, so no model is built from it.
		final int[][] machine = machine_dummy;
		final int[][] duration = duration_dummy;
		final int numjobs = numjobs_dummy;
		final int nummachines = nummachines_dummy;

		// If maxtime is not a multiple of p, the remainder is dropped; the assert only catches
		// this when assertions are enabled.
		final int tunit = maxtime / p;
		assert maxtime % p == 0;
		jsqcsp sol = new jsqcsp(true, false, lookahead, trues, false, tree, true);

		// Every time point and machine gets the same fault percentage, faultpercent.
		int[][] faultprob = new int[p][nummachines];
		for (int timepoint = 0; timepoint < p; timepoint++)
			Arrays.fill(faultprob[timepoint], faultpercent);

		IntNum hundred = IntNum.make(100);
		// Every step multiplies in one percentage of at most 100, so with p = 3 and 5 machines a
		// product of all 15 steps stays within 100^15; threshold is one factor of 100 less, 100^14.
		IntNum upb = IntNum.power(hundred, p * nummachines);
		IntNum threshold = IntNum.quotient(upb, hundred);

		// main arrays with main timer constraints
		mid_domain[][][] begins = new mid_domain[p][numjobs][nummachines];
		mid_domain[][][] ends = new mid_domain[p][numjobs][nummachines];


		mid_domain[][] svcbegins = new mid_domain[p][nummachines];
		mid_domain[][] svcends = new mid_domain[p][nummachines];

		sol.setvars(nummachines, numjobs, p, begins, ends, machine, maxtime, svcbegins, svcends);

		intnum_bounds[][] leftp = new intnum_bounds[p][nummachines];
		intnum_bounds[][] priorp = new intnum_bounds[p][nummachines];
		mid_domain[][] available = new mid_domain[p][nummachines];
		mid_domain[][] fault = new mid_domain[p][nummachines];
		mid_domain[][] shadow = new mid_domain[p][nummachines];
		intnum_bounds[][] phere = new intnum_bounds[p][nummachines];
		mid_domain[] nofault = new mid_domain[p];

		// constants 0..max(maxtime, 100); the fault percentages index into
		// these as well
		int constantsbound = (maxtime + 1 > 101 ? maxtime + 1 : 101);
		mid_domain[] constants = new mid_domain[constantsbound];
		for (int i = 0; i < constantsbound; i++)
			constants[i] = new existential(i, i, sol, "" + i);

		bexistential thresholdconst = new bexistential(threshold, threshold, sol, threshold.toString());

		for (int timepoint = 0; timepoint < p; timepoint++) {
			for (int machindex = 0; machindex < nummachines; machindex++) {
				/*
				 * for better readability
				 */
				final int t = timepoint, m = machindex;
				final int[][] fp = faultprob;

				// the very first leftp is the constant 1
				if (t == 0 && m == 0) {
					// The chain of leftp values starts from the constant 1. This cast relies on
					// the constant being an intnum_bounds.
					leftp[t][m] = (intnum_bounds) constants[1];
				} else
					leftp[t][m] = new bexistential(IntNum.zero(), upb, sol, "leftp[" + t + "][" + m + "]");

				priorp[t][m] = new bexistential(IntNum.zero(), upb, sol, "priorp[" + t + "][" + m + "]");

				available[t][m] = new existential(0, 1, sol, "available[" + t + "][" + m + "]");

				fault[t][m] = new universal(0, 1, sol, "fault[" + t + "][" + m + "]");
				// The two weights always sum to 100, so faultpercent must lie in 0..100.
				int[] weights = { 100 - faultprob[t][m], faultprob[t][m] };
				((universal) fault[t][m]).setweights(weights);

				shadow[t][m] = new existential(0, 1, sol, "shadow[" + t + "][" + m + "]");

				phere[t][m] = new bexistential(IntNum.zero(), IntNum.make(100), sol,
						"phere[" + t + "][" + m + "]");

				// available, fault and shadow as one disjunction
				mid_domain[] disjuncts = { available[t][m], fault[t][m], shadow[t][m], };
				boolean[] sign = { true, true, true };
				new or_constraint(disjuncts, sign, 2, sol);

				// no-fault percentages of all later steps times the fault
				// percentage of this step
				IntNum factor = IntNum.one();
				// Steps are ordered time point by time point, machine by machine within each;
				// factor covers every step after (t, m). For example, with fault percentage
				// 5, p = 3 and 5 machines, step (0,0) gets 95^14, then times 5 below.
				for (int machindex1 = m + 1; machindex1 < nummachines; machindex1++)
					factor = IntNum.times(factor, 100 - fp[t][machindex1]);
				for (int t1 = t + 1; t1 < p; t1++)
					for (int machindex1 = 0; machindex1 < nummachines; machindex1++)
						factor = IntNum.times(factor, 100 - fp[t1][machindex1]);
				IntNum aftermax = IntNum.times(factor, fp[t][m]);

				bexistential aftermaxp = new bexistential(aftermax, aftermax, sol,
						"afterMaxP" + ":" + t + "," + m);

				intnum_bounds[] producttriple = { leftp[t][m], priorp[t][m], aftermaxp };
				new product_constraint(producttriple, 1, IntNum.one(), IntNum.one(), sol);

				intnum_bounds[] uppertriple = { priorp[t][m], thresholdconst };
				new comparison_constraint(uppertriple, available[t][m], 1, sol);

				// At 50 the fault and no-fault percentages are the same constant, so the two phere
				// comparisons below could not tell the shadow cases apart. This is checked only
				// when assertions are enabled.
				assert (fp[t][m] != 50);

				// phere against the fault and no-fault percentages,
				// conditioned on shadow
				intnum_bounds faultconst = (intnum_bounds) constants[fp[t][m]];
				intnum_bounds nofaultconst = (intnum_bounds) constants[100 - fp[t][m]];
				intnum_bounds[] herefault = { phere[t][m], faultconst };
				new comparison_constraint(herefault, shadow[t][m], 0, sol);
				intnum_bounds[] herenofault = { phere[t][m], nofaultconst };
				new comparison_constraint(herenofault, shadow[t][m], 3, sol);

				// chain leftp through the previous step's leftp and phere
				if (!(m == 0 && t == 0)) {
					int prevt, prevm;
					if (m == 0) {
						prevt = t - 1;
						prevm = nummachines - 1;
					} else {
						prevt = t;
						prevm = m - 1;
					}
					intnum_bounds[] existentialmult = { leftp[prevt][prevm], phere[prevt][prevm],
							leftp[t][m], };
					new product_constraint(existentialmult, 2, IntNum.one(), IntNum.one(), sol);
				}

			} // forall m

			nofault[timepoint] = new existential(2, sol, "nofault[" + timepoint + "]");

			// there must be at least one shadow or nofault
			mid_domain[] uncompletable = new mid_domain[nummachines + 1];
			boolean[] positive = new boolean[nummachines + 1];
			Arrays.fill(positive, false);

			uncompletable[nummachines] = nofault[timepoint];
			positive[nummachines] = true;

			for (int m = 0; m < nummachines; m++) {
				uncompletable[m] = shadow[timepoint][m];
			}

			new or_constraint(uncompletable, positive, nummachines, sol);

			// Only entries with job1 < job2 are created; the rest stay null and are never read.
			mid_domain[][][] lt = new mid_domain[numjobs][numjobs][nummachines];
			for (int job1 = 0; job1 < numjobs; job1++) {
				for (int job2 = job1 + 1; job2 < numjobs; job2++) {
					for (int mach = 0; mach < nummachines; mach++)
						lt[job1][job2][mach] = new existential(2, sol, "lt" + job1 + "<" + job2 + ",m:" + mach);
				}
			}

			mid_domain[][] slt1 = new mid_domain[nummachines][numjobs];
			mid_domain[][] slt2 = new mid_domain[nummachines][numjobs];
			for (int m = 0; m < nummachines; m++) {
				for (int i = 0; i < numjobs; i++) {
					slt1[m][i] = new existential(2, sol, "slt1,m:" + m + ",j:" + i);
					slt2[m][i] = new existential(2, sol, "slt2,m:" + m + ",j:" + i);
				}
			}

			for (int m = 0; m < nummachines; m++) {
				for (int i = 0; i < numjobs; i++) {
					begins[timepoint][i][m] = new existential(0, maxtime, sol, "" + timepoint + "begin" + "[" + i + "]["
							+ m + "]");
					ends[timepoint][i][m] = new existential(0, maxtime, sol, "" + timepoint + "end" + "[" + i + "]["
							+ m + "]");
					begins[timepoint][i][m].set_functional();
					ends[timepoint][i][m].set_functional();

					// relates end, begin and duration of the operation
					mid_domain[] lengthtimes = { ends[timepoint][i][m], begins[timepoint][i][m],
							constants[duration[i][m]] };

					int[] multipliers = { 1, -1, -1 };

					new sum_constraint(lengthtimes, multipliers, sol);


					if (m > 0) {
						mid_domain[] ordering = { ends[timepoint][i][m - 1], begins[timepoint][i][m], };
						new e_comparison(ordering, constants[1], -1, sol);
					}
				}
			}

			// ordering of every pair of jobs on each machine
			for (int job1 = 0; job1 < numjobs; job1++) {
				for (int job2 = job1 + 1; job2 < numjobs; job2++) {
					for (int mach = 0; mach < nummachines; mach++) {

						int pos1 = 0;
						// This finds which operation of the job runs on machine mach. Every job
						// must list every machine, or the scan runs past the end of the row.
						while (machine[job1][pos1] != mach)
							pos1++;
						int pos2 = 0;
						while (machine[job2][pos2] != mach)
							pos2++;

						mid_domain[] ltconstraint = { ends[timepoint][job1][pos1], begins[timepoint][job2][pos2] };

						new e_comparison(ltconstraint, lt[job1][job2][mach], -1, sol);

						mid_domain[] gtconstraint = { begins[timepoint][job1][pos1], ends[timepoint][job2][pos2] };
						new e_comparison(gtconstraint, lt[job1][job2][mach], -2, sol);
					}
				}
			}

			for (int i = 0; i < nummachines; i++) {
				// Each time point owns a service window of length tunit. With maxtime 600 and p =
				// 3, point 1 spans 200..400.
				int start = timepoint * tunit;
				int end = start + tunit;
				svcbegins[timepoint][i] = new existential(start, end,
						sol, "servicebegin" + "[" + timepoint + "][" + i + "]");
				svcends[timepoint][i] = new existential(start, end,
						sol, "serviceend" + "[" + timepoint + "][" + i + "]");

				svcbegins[timepoint][i].set_functional();
				svcends[timepoint][i].set_functional();

				// relates service end, service begin and service length
				mid_domain[] lengthtimes = { svcends[timepoint][i], svcbegins[timepoint][i],
						constants[servicelength] };

				int[] multipliers = { 1, -1, -1 };

				new sum_constraint(lengthtimes, multipliers, sol);

				mid_domain[] nowshadow = { shadow[timepoint][i], svcbegins[timepoint][i], constants[1] };
				int[] values = { 0, start, 1 };
				boolean[] signs = { true, false, false };
				new or_constraint_values(nowshadow, values, signs, 2, sol);

				for (int i1 = 0; i1 < numjobs; i1++) {

					mid_domain[] after = { shadow[timepoint][i], slt1[i][i1],
							slt2[i][i1], constants[1] };
					boolean[] aftersigns = { true, false, false, false };
					new or_constraint(after, aftersigns, 3, sol);

					int pos = 0;
					while (machine[i1][pos] != i) {
						pos++;
					}

					mid_domain[] endsbefore = { ends[timepoint][i1][pos], svcbegins[timepoint][i] };
					new e_comparison(endsbefore, slt1[i][i1], -1, sol);

					mid_domain[] beginsafter = { begins[timepoint][i1][pos], svcends[timepoint][i] };
					new e_comparison(beginsafter, slt2[i][i1], 1, sol);
				}
			}

			// link the begins of this time point to those of the previous one
			if (timepoint >= 1) {
				for (int j = 0; j < nummachines; j++) {
					for (int i1 = 0; i1 < numjobs; i1++) {
						existential started = new existential(2, sol, "t1");
						existential kept = new existential(2, sol, "t2");
						// timepoint * tunit is the start of this time point's window and stays below
						// maxtime, so the constant exists.
						mid_domain[] startedbefore = { begins[timepoint - 1][i1][j], constants[timepoint * tunit] };
						new e_comparison(startedbefore, started, -2, sol);
						mid_domain[] startedkeeps = { started, kept, constants[1] };
						boolean[] posit = { true, false, false };
						new or_constraint(startedkeeps, posit, 2, sol);
						mid_domain[] nofaultkeeps = { nofault[timepoint], kept, constants[1] };
						new or_constraint(nofaultkeeps, posit, 2, sol);
						mid_domain[] samebegin = { begins[timepoint - 1][i1][j], begins[timepoint][i1][j] };
						new e_comparison(samebegin, kept, 0, sol);
					}
				}
			}
		}

		// makespan of each time point is the max of the last operations' ends
		mid_domain[] makespans = new mid_domain[p];
		for (int timepoint = 0; timepoint < p; timepoint++) {
			// One extra slot holds the makespan variable. Index nummachines - 1 is each job's last
			// operation in its own order, not a fixed machine.
			mid_domain[] ends1 = new mid_domain[numjobs + 1];
			for (int jobindex = 0; jobindex < numjobs; jobindex++)
				ends1[jobindex] = ends[timepoint][jobindex][nummachines - 1];
			makespans[timepoint] = new existential(0, maxtime, sol, "makespans[" + timepoint + "]");
			ends1[numjobs] = makespans[timepoint];
			new max_constraint(ends1, numjobs, sol);
		}

		// All variables and constraints must already be posted at this point, since nothing is
		// added after it.
		sol.pure_setup_universals();

		sol.setHeuristic(new random_heuristic());

		stopwatch st = new stopwatch("GMT");
		st.start();
		// The time reported here covers only establish, and the stopwatch is restarted for the
		// search.
		boolean established = sol.establish();
		st.end();
		System.out.println("Time to establish:" + st.elapsedMillis());
		assert established;

		st.start();
		if (optimize) {
			// The search optimises the makespan of the last time point; the makespans of all
			// points are passed along.
			System.out.println(sol.bandb2(makespans[p - 1], true, makespans));
		} else {
			System.out.println(sol.search());
		}
		st.end();
		System.out.println("Nodes: " + sol.numnodes);
		System.out.println("Time (ms): " + st.elapsedMillis());
		sol.savetree("jobshop.dot");
	}

}
