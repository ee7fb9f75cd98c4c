/*
 * Runs timed experiments on randomly generated quantified constraint problems. main sweeps the
 * table density, runbunch sweeps arity, domain size and constraint count and repeats each setting
 * ten times, and runtest builds one random instance and solves it. Depending on the Ctype, runtest
 * does one of three things: it posts table constraints to the in-process qcsp solver, writes
 * QDIMACS clauses for an external QBF solver, or encodes the problem for an external binary solver
 * whose answer is then checked in process. Results pass back through the instance fields ifsat,
 * snstime and snscount, which runbunch reads after each runtest call.
 */
package queso.encoding;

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
import queso.experiments.Ctype;

class testqcspsolve {

  public static void main(final String[] args) {

    // The density is static, so every testqcspsolve built in the loop reads the same value; it
    // steps by 0.3 from 0.2 while it stays at most 0.8.
    density = 0.2;

    while (density <= 0.8) {

      System.out.println("Density:" + density);

      testqcspsolve test = new testqcspsolve();
      // Each density starts a fresh generator from the same seed, so the runs are repeatable.
      test.r = new Random(12345);
      System.out.println("QCSP-Solve");
      test.runbunch(Ctype.qcspsolve);

      density += 0.3;
    }
  }

  void runbunch(final Ctype ctype) {

    // Arity takes 2, 4 and 6, and the domain size takes 2 to 5.
    for (int arity = 2; arity <= 6; arity += 2) {
      System.out.println("arity:" + arity);
      for (int d = 2; d <= 5; d++) { // domain size

        // A variable count scaled to the domain size; unused, as this run keeps numvars at 25.
        int scaledvars;
        if (d == 2) {
          scaledvars = 25;
        } else if (d == 3) {
          scaledvars = 13;
        } else if (d == 4) {
          scaledvars = 8;
        } else {
          scaledvars = 7;
        }

        if (arity == 7) {
          scaledvars--;
        } else if (arity == 9) {
          scaledvars -= 2;
        } else if (arity == 11) {
          scaledvars -= 3;
        }

        if (density == 0.8) {
          scaledvars -= 3;
        }

        final int numvars = 25;
        // For each count of 1 to 15 constraints, ten random instances are run; their times are
        // summed and the satisfiable ones counted.
        for (int constraints = 1; constraints <= 15; constraints++) {
          long totaltime = 0, snstime = 0, snscount = 0;
          int numsat = 0;
          int numexpts = 10;
          for (int n = 0; n < numexpts; n++) {

            final long thistime = runtest(d, ctype, arity, constraints, numvars);
            totaltime += thistime;
            snstime += this.snstime;
            snscount += this.snscount;
            numsat += ifsat ? 1 : 0;
          }
          System.out.println("d:" + d + " numcons:" + constraints + " numvars:" + numvars + " time for suite:"
              + totaltime + " numsat:" + numsat + "/" + numexpts);
        } // constraints
      }
    } // arity
  }

  /**
   * Used by runtest for scope and table generation, so it must be set before runbunch is called.
   */
  Random r;

  /**
   * Replaced in each runtest call; its elapsed microseconds are what runtest returns.
   */
  stopwatch2 sw;

  static double density;
  long snstime;
  long snscount;

  /**
   * On the qcspsolve path this is set by the in-process check, not by the external solver.
   */
  boolean ifsat = false;

  /**
   * runtest resets this to zero, genclauses adds one per clause, and runqbfsolvers writes the
   * total into the QDIMACS header.
   */
  static int numclauses;

  long runtest(
      /* number of values in domains */
      final int domainsize,
      /* Type of modelling & solver used */
      final Ctype ctype,
      /* arity of constraints */
      final int arity,
      /* number of constraints */
      final int numconstraints,
      /* number of variables */
      final int numvariables) {

    sw = new stopwatch2();

    final qcsp problem = new qcsp(false, false, false, false, false);

    final mid_domain[] mid_domains = new mid_domain[numvariables];
    for (int i = 0; i < numvariables; i++) {
      // With 25 variables, the existential runs ex0 to ex4, ex6 to ex10 and so on are separated by
      // single universals, and ex24 comes last.
      if (i == 5 || i == 11 || i == 17 || i == 23)
      {
        mid_domains[i] = new universal(domainsize, problem, "ux" + (i));
      } else {
        mid_domains[i] = new existential(domainsize, problem, "ex" + (i));
      }
    }

    numclauses = 0;
    final StringBuffer clauses = new StringBuffer();

    for (int i = 0; i < numconstraints; i++) {
      // Create scope:
      mid_domain[] scope = new mid_domain[arity];
      // j advances only when the drawn variable is not already in the scope, so a scope holds
      // arity distinct variables; this needs arity at most numvariables, or the loop never ends.
      for (int j = 0; j < arity;) {
        final int pos = (int) Math.floor(r.nextFloat() * numvariables);
        if (!tuples.in(scope, mid_domains[pos])) {
          scope[j] = mid_domains[pos];
          j++;
        }
      }
      // The table is generated after sorting, so its columns follow the varcompare order of the
      // scope.
      Arrays.sort(scope, new varcompare());

      /* Add a collection of constraints */

      final int[][] table = tuples.generatetuples(arity, scope, r, Math.round((float) (density * Math.pow(domainsize,
          arity))));
      // The table holds density times domainsize^arity tuples, rounded. For density 0.2, domain 3
      // and arity 2 that is round(1.8) = 2. The predicate and the positive schema each get their
      // own copy.
      final table_predicate predicate = new table_predicate(table.clone());

      // qcspsolve also posts sqgac constraints, because that path later solves the same problem in
      // process to check the external answer.
      if (ctype == Ctype.sqgac || ctype == Ctype.qcspsolve) {
        new sqgac(scope, problem, predicate);
      } else if (ctype == Ctype.gspredicate) {
        new gac_schema_predicate(scope, problem, predicate);
      } else if (ctype == Ctype.gspositive) {
        new gac_schema_positive(scope, problem, table.clone());
      }

      else if (ctype == Ctype.qbfquantor || ctype == Ctype.qbfquberel || ctype == Ctype.qbfqubebj
          || ctype == Ctype.qbfskizzo || ctype == Ctype.qbfcsbj )
      {
        // QBF types post no constraints; the table only becomes clauses.
        genclauses(table, clauses, scope);
      }
    }
    System.gc();

    // The timing covers writing the file and running the external solver.
    if (ctype == Ctype.qbfquantor || ctype == Ctype.qbfquberel || ctype == Ctype.qbfqubebj || ctype == Ctype.qbfskizzo
        || ctype == Ctype.qbfcsbj)
    {
      sw.zero();
      sw.start();
      runqbfsolvers(ctype, clauses, mid_domains);
      sw.end();
      return sw.elapsedMicros();
    }

    if (ctype == Ctype.qcspsolve) {

      // The encoding runs before the stopwatch starts, so only the external run is timed.
      encoding.qcspencodeproblem(problem);
      sw.zero();
      sw.start();
      final boolean second = runbinarysolver(ctype);

      sw.end();

      // The in-process establish and search set ifsat, which the assertion compares with the
      // external answer when assertions are enabled.
      ifsat = problem.establish();
      if (!ifsat) {
        System.out.println("Verify: false");
      } else {
        ifsat = problem.search();

        System.out.println("Verify: " + ifsat);
      }
      assert ifsat == second;

      return sw.elapsedMicros();
    }

    sw.zero();

    // stopwatch for length of this test
    final stopwatch temp = new stopwatch();
    temp.start();
    sw.start();
    ifsat = problem.establish();
    if (ifsat) {
      ifsat = problem.search();
    }
    sw.end();
    temp.end();

    snstime = 0;
    snscount = 0;
    // Sums the time and count kept by gac_schema constraints, skipping any without a stopwatch and
    // stopping at the first constraint of another type.
    for (final constraint cons : problem.constraints) {
      if (cons instanceof gac_schema) {
        if (((gac_schema) cons).sw != null) {
          snstime += ((gac_schema) cons).sw.elapsedMicros();
          snscount += ((gac_schema) cons).snscount;
        }
      } else {
        break;
      }
    }

    return sw.elapsedMicros();
  }

  void runqbfsolvers(
      final Ctype ctype,
      final StringBuffer clauses,
      final mid_domain[] mid_domains)
  {
    // Variable ids are shifted by one because QDIMACS variables start at 1 and 0 ends a line; each
    // variable gets its own quantifier line, in array order.
    String headerstring = "p cnf " + mid_domains.length + " " + numclauses + "\n";

    for (int i = 0; i < mid_domains.length; i++) {
      if (mid_domains[i].quant()) {
        headerstring += "a " + (mid_domains[i].id() + 1) + " 0\n";
      } else {
        headerstring += "e " + (mid_domains[i].id() + 1) + " 0\n";
      }
    }

    // Inserting at index 0 puts the header before the clauses that genclauses already appended.
    clauses.insert(0, headerstring);

    try {
      final File instance = new File("myinstance.qdimacs");
      final FileWriter writer = new FileWriter(instance);
      writer.write(clauses.toString());
      writer.close();
    } catch (final IOException e) {
      System.out.println("Problem writing myinstance.qbf");
    }

    Process pr = null;
    try {
      if (ctype == Ctype.qbfcsbj) {
        pr = Runtime.getRuntime().exec("/home/researcher/bin/csbj myinstance.qdimacs");
      } else if (ctype == Ctype.qbfquantor) {
        pr = Runtime.getRuntime().exec("/home/researcher/bin/quantor myinstance.qdimacs");
      } else if (ctype == Ctype.qbfquberel) {
        pr = Runtime.getRuntime().exec("/home/researcher/bin/quberel myinstance.qdimacs");
      } else if (ctype == Ctype.qbfqubebj) {
        pr = Runtime.getRuntime().exec("/home/researcher/bin/qubebj myinstance.qdimacs");
      } else if (ctype == Ctype.qbfskizzo) {
        pr = Runtime.getRuntime().exec("/home/researcher/bin/skizzo myinstance.qdimacs");
      }
    } catch (final Exception e) {
      throw new RuntimeException("Problem running solver", e);
    }
    try {
      // The exit code is checked only when assertions are enabled.
      final int exitcode = pr.waitFor();
      assert exitcode == 0;
      final BufferedInputStream in = new BufferedInputStream(pr.getInputStream());
      final byte[] bs = new byte[in.available()];
      in.read(bs);
      // The QDIMACS answer line is "s cnf 1 ..." for a true instance and "s cnf 0 ..." for a false one.
      ifsat = new String(bs).contains("s cnf 1");
      return;
    } catch (final Exception e) {
    }
    // Reached only when waiting or reading throws; in that case ifsat keeps its previous value.
    System.out.println("Problem waiting");
  }

  boolean runbinarysolver(final Ctype ctype) {
    Process process = null;
    boolean ret = false;
    if (ctype == Ctype.qcspsolve) {
      try {
        process = Runtime.getRuntime().exec("/home/researcher/qcspsolve/qcspsolve-new myinstance.qcsp");
      } catch (final Exception e) {
        throw new RuntimeException("Problem running solver", e);
      }
      try {
        process.waitFor();

        final BufferedInputStream in = new BufferedInputStream(process.getInputStream());
        final byte[] bs = new byte[in.available()];
        in.read(bs);
        // The answer is the character after the first one of the text following the last colon,
        // and "t" counts as satisfiable; for example, output ending in ": true" gives "t".
        final String[] toks = new String(bs).split(":");
        final String snippet = toks[toks.length - 1].substring(1, 2);
        ret = snippet.compareTo("t") == 0;
        System.out.println(snippet.compareTo("t") == 0);
      } catch (final Exception e) {
        throw new RuntimeException("Problem waiting", e);
      }
      return ret;
    }
    // Only qcspsolve is handled; any other type fails here when assertions are on.
    assert false;
    return false;
  }

  /**
   * Each row returned by fliptable becomes one clause over the scope: a 0 in column i gives the
   * positive literal of that variable, and any other value gives the negative one. For example,
   * with ids 2 and 4 (1-based 3 and 5), the row {0,1} becomes "3 -5 0".
   */
  void genclauses(final int[][] table, final StringBuffer clauses, final mid_domain[] mid_domains) {
    final int[][] flipped = tuples.fliptable(table, mid_domains);
    numclauses += flipped.length;
    for (int r = 0; r < flipped.length; r++) {
      for (int i = 0; i < flipped[r].length; i++) {
        clauses.append((mid_domains[i].id() + 1) * ((flipped[r][i] == 0) ? 1 : -1));
        clauses.append(" ");
      }
      clauses.append("0");
      clauses.append("\n");
    }
  }
}
