// Stands in for Minion (minion-tries.exe, minion-nightingale.exe, minion-nightingaleone.exe,
// minion-reginlhomme.exe, minion-table.exe): reads the MINION 1 text that
// queso.experiments.ijcai07ex1 writes (integer ranges, search order, matrices, table
// constraints), solves it with the table search of qcspsolve.java (every variable existential),
// prints whether there is a solution and exits 0.

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parser of the MINION 1 subset written by ijcai07ex1.
 */
class minion {
    final ArrayList<String> tokens = new ArrayList<String>();
    int next = 0;

    minion(final String text) {
        for(final String line : text.split("\n")) {
            if(line.startsWith("#"))
                continue;
            int i = 0;
            while(i < line.length()) {
                final char ch = line.charAt(i);
                if(Character.isWhitespace(ch)) {
                    ++i;
                } else if(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_') {
                    int j = i + 1;
                    while(j < line.length() && (Character.isLetterOrDigit(line.charAt(j))
                                                || line.charAt(j) == '_'))
                        ++j;
                    tokens.add(line.substring(i, j));
                    i = j;
                } else {
                    tokens.add(String.valueOf(ch));
                    ++i;
                }
            }
        }
    }

    String take() {
        return tokens.get(next++);
    }

    int num() {
        return Integer.parseInt(take());
    }

    void expect(final String s) throws IOException {
        final String t = take();
        if(!t.equals(s))
            throw new IOException("expected " + s + ", found " + t);
    }

    /** Skips one bracketed group, nested brackets included. */
    void skipgroup() throws IOException {
        expect("[");
        for(int depth = 1; depth > 0;) {
            final String t = take();
            if(t.equals("["))
                ++depth;
            else if(t.equals("]"))
                --depth;
        }
    }

    /** Reads a count of variables, then "lb ub k" lines for them, adding {lb, ub} to vars. */
    void ranges(final ArrayList<int[]> vars) {
        final int count = num();
        for(int done = 0; done < count;) {
            final int lb = num(), ub = num(), k = num();
            for(int i = 0; i < k; ++i)
                vars.add(new int[] {lb, ub});
            done += k;
        }
    }

    /** @return The problem: variables x0, x1, ... with their ranges and the table constraints. */
    qcspsolve parse() throws IOException {
        expect("MINION");
        expect("1");
        final ArrayList<int[]> vars = new ArrayList<int[]>();
        final int booleans = num();
        for(int i = 0; i < booleans; ++i)
            vars.add(new int[] {0, 1});
        ranges(vars);
        // Sparse bound variables make this stub throw, whereas Minion's input format declares them
        // and Minion reads them.
        if(num() != 0)
            throw new IOException("sparse bound variables are not read");
        ranges(vars);
        if(num() != 0)
            throw new IOException("sparse discrete variables are not read");
        // The variable and value orders are skipped, so this search ignores them, unlike Minion,
        // which searches in the order given.
        skipgroup(); // variable order
        skipgroup(); // value order
        for(int g = 0; g < 3; ++g) { // vectors, matrices, tensors
            final int k = num();
            for(int i = 0; i < k; ++i)
                skipgroup();
        }
        expect("objective");
        if(!take().equals("none"))
            take();
        expect("print");
        take();
        final qcspsolve p = new qcspsolve();
        p.name = "minion";
        p.n = vars.size();
        p.universal = new boolean[p.n];
        p.dom = new long[p.n];
        p.values = new int[p.n][];
        final HashMap<String, Integer> ids = new HashMap<String, Integer>();
        for(int x = 0; x < p.n; ++x) {
            final int lb = vars.get(x)[0], ub = vars.get(x)[1];
            // Each domain is kept as a bitmask in a long, so more than 63 values throw here;
            // Minion has no such limit.
            if(ub - lb + 1 > 63)
                throw new IOException("more than 63 values");
            p.values[x] = new int[ub - lb + 1];
            for(int v = lb; v <= ub; ++v)
                p.values[x][v - lb] = v;
            p.dom[x] = (1L << (ub - lb + 1)) - 1;
            ids.put("x" + x, x);
        }
        final ArrayList<int[]> scopes = new ArrayList<int[]>();
        final ArrayList<int[][]> tables = new ArrayList<int[][]>();
        while(next < tokens.size() && !tokens.get(next).equals("*")) {
            final String c = take();
            // Only table constraints are read, and any other constraint throws; Minion itself
            // accepts many other constraint kinds.
            if(!c.equals("table"))
                throw new IOException("constraint " + c + " is not read");
            expect("(");
            expect("[");
            final ArrayList<Integer> sc = new ArrayList<Integer>();
            for(String t = take(); !t.equals("]"); t = take())
                if(!t.equals(","))
                    sc.add(ids.get(t));
            final int[] scope = new int[sc.size()];
            for(int k = 0; k < scope.length; ++k)
                scope[k] = sc.get(k);
            expect(",");
            expect("{");
            final ArrayList<int[]> rows = new ArrayList<int[]>();
            for(String t = take(); !t.equals("}"); t = take()) {
                if(t.equals(","))
                    continue;
                final int[] row = new int[scope.length];
                for(int k = 0; k < row.length; ++k) {
                    row[k] = qcspsolve.index(p.values[scope[k]], num());
                    take(); // "," or ">"
                }
                rows.add(row);
            }
            expect(")");
            scopes.add(scope);
            tables.add(rows.toArray(new int[rows.size()][]));
        }
        p.scope = scopes.toArray(new int[scopes.size()][]);
        p.table = tables.toArray(new int[tables.size()][][]);
        p.prepare();
        return p;
    }

    /** Usage: minion FILE. */
    public static void main(final String[] args) throws IOException {
        final qcspsolve p = new minion(new String(Files.readAllBytes(Paths.get(args[0])))).parse();
        final boolean result = p.solve();
        System.out.println(result ? "Solution found" : "No solution");
        System.out.println("Nodes: " + p.nodes);
    }
}
