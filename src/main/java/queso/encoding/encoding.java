package queso.encoding;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import queso.constraints.constraint;
import queso.constraints.sqgac;
import queso.constraints.tuples;
import queso.core.mid_domain;
import queso.core.qcsp;

/**
 * Writes a problem to myinstance.qcsp, the file the external QCSP solvers are run on, in a plain
 * text format of ours (whitespace-separated after the first line):
 * <pre>
 * qcsp NAME
 * N                        the number of variables, then one line per variable in quantifier order:
 * e|a VARNAME K V1 .. VK   its quantifier, name and the K values of its current domain
 * M                        the number of constraints, then per constraint:
 * R ID1 .. IDR T           its scope as variable ids and the number T of its allowed tuples,
 * A1 .. AR                 then T lines: the allowed tuples over the current domains, in scope order
 * </pre>
 * The constraints must be sqgac constraints.
 */
public class encoding {
    private encoding() {
    }

    /**
       Writes q to myinstance.qcsp, named myinstance.
    */
    public static void qcspencodeproblem(final qcsp q) {
        qcspencodeproblem(q, "myinstance");
    }

    /**
       Writes q to myinstance.qcsp, with name as the instance's name in the file.
       @throws IllegalArgumentException when a constraint is not an sqgac.
    */
    public static void qcspencodeproblem(final qcsp q, final String name) {
        for(final constraint c : q.constraints)
            if(!(c instanceof sqgac))
                throw new IllegalArgumentException("cannot encode a " + c.getClass().getName());
        try {
            final BufferedWriter out = new BufferedWriter(new FileWriter("myinstance.qcsp"));
            out.write("qcsp " + name + "\n" + q.variables.size() + "\n");
            for(final mid_domain v : q.variables) {
                out.write((v.quant() ? "a " : "e ") + v + " " + v.domsize());
                for(int a = v.lowerbound(); a <= v.upperbound(); ++a)
                    if(v.is_present(a))
                        out.write(" " + a);
                out.write("\n");
            }
            out.write(q.constraints.size() + "\n");
            for(final constraint c : q.constraints) {
                final sqgac s = (sqgac) c;
                final int[][] table = tuples.pred2table(s.predicate, s.variables);
                out.write(String.valueOf(s.variables.length));
                for(final mid_domain v : s.variables)
                    out.write(" " + v.id());
                out.write(" " + table.length + "\n");
                final StringBuilder line = new StringBuilder();
                for(final int[] t : table) {
                    line.setLength(0);
                    for(int k = 0; k < t.length; ++k)
                        line.append(k == 0 ? "" : " ").append(t[k]);
                    out.write(line.append('\n').toString());
                }
            }
            out.close();
        } catch(final IOException e) {
            System.out.println("Problem writing myinstance.qcsp");
        }
    }
}
