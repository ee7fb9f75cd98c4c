// Stands in for QCSP-Solve (qcspsolve-new) and BlockSolve (blocksolve.jar): a small QCSP solver
// of our own for the text that queso.encoding.encoding writes. Class qcspsolve prints
// "<name>: nodes <n>: true|false" (the caller reads the 2nd character after the last ':'), class
// blocksolve prints "true:<name>:..." or "false:<name>:..." (the caller reads the first field).

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * A QCSP of table constraints and its solver: depth-first search in quantifier order with GAC
 * on the tables by simple tabular reduction (each table keeps its tuples still valid in front).
 * An existential value without support is removed; a universal one makes the node false.
 */
class qcspsolve {
    String name;
    int n;
    boolean[] universal;
    /** Domain of each variable as a bit set over the indices of its values. */
    long[] dom;
    /** values[x][i] is the value of index i of x. */
    int[][] values;
    /** Per constraint: its scope and its tuples as value indices. */
    int[][] scope;
    int[][][] table;
    /** Per constraint: the tuple numbers, the valid ones in front, and how many are valid. */
    int[][] order;
    int[] size;
    /** The constraints on each variable. */
    int[][] on;
    long nodes = 0;

    /** Fills order and on once dom, scope and table are set. */
    void prepare() {
        final int m = scope.length;
        order = new int[m][];
        size = new int[m];
        final int[] count = new int[n];
        for(int c = 0; c < m; ++c) {
            order[c] = new int[table[c].length];
            for(int i = 0; i < order[c].length; ++i)
                order[c][i] = i;
            size[c] = order[c].length;
            for(final int x : scope[c])
                ++count[x];
        }
        on = new int[n][];
        for(int x = 0; x < n; ++x)
            on[x] = new int[count[x]];
        for(int c = 0; c < m; ++c)
            for(final int x : scope[c])
                on[x][--count[x]] = c;
    }

    /** Reads the text of queso.encoding.encoding. */
    static qcspsolve read(final String file) throws IOException {
        final qcspsolve p = new qcspsolve();
        final BufferedReader in = new BufferedReader(new FileReader(file));
        p.name = in.readLine().substring(5);
        final StreamTokenizer st = new StreamTokenizer(in);
        st.resetSyntax();
        st.wordChars(33, 255);
        st.whitespaceChars(0, 32);
        p.n = num(st);
        p.universal = new boolean[p.n];
        p.dom = new long[p.n];
        p.values = new int[p.n][];
        for(int x = 0; x < p.n; ++x) {
            st.nextToken();
            p.universal[x] = st.sval.equals("a");
            st.nextToken();
            p.values[x] = new int[num(st)];
            if(p.values[x].length > 63)
                throw new IOException("more than 63 values");
            for(int i = 0; i < p.values[x].length; ++i)
                p.values[x][i] = num(st);
            p.dom[x] = (1L << p.values[x].length) - 1;
        }
        final int m = num(st);
        p.scope = new int[m][];
        p.table = new int[m][][];
        for(int c = 0; c < m; ++c) {
            p.scope[c] = new int[num(st)];
            for(int k = 0; k < p.scope[c].length; ++k)
                p.scope[c][k] = num(st);
            p.table[c] = new int[num(st)][p.scope[c].length];
            for(final int[] t : p.table[c])
                for(int k = 0; k < t.length; ++k)
                    t[k] = index(p.values[p.scope[c][k]], num(st));
        }
        in.close();
        p.prepare();
        return p;
    }

    static int num(final StreamTokenizer st) throws IOException {
        st.nextToken();
        return Integer.parseInt(st.sval);
    }

    /** @return The index of value v in vals. */
    static int index(final int[] vals, final int v) throws IOException {
        for(int i = 0; i < vals.length; ++i)
            if(vals[i] == v)
                return i;
        throw new IOException("value " + v + " not in the domain");
    }

    /** @return The truth of the problem. */
    boolean solve() {
        final int[] all = new int[scope.length];
        for(int c = 0; c < all.length; ++c)
            all[c] = c;
        return propagate(all) && search(0);
    }

    /**
       Runs the constraints listed, and those on every variable they prune, to a fixpoint.
       @return false on a wipe-out or a universal value without support.
    */
    boolean propagate(final int[] first) {
        final int m = scope.length;
        final int[] queue = new int[m];
        final boolean[] queued = new boolean[m];
        int head = 0, count = 0;
        for(final int c : first) {
            queue[(head + count++) % m] = c;
            queued[c] = true;
        }
        while(count > 0) {
            final int c = queue[head];
            head = (head + 1) % m;
            --count;
            queued[c] = false;
            final int[] sc = scope[c];
            final long[] supported = new long[sc.length];
            // Only the positions whose domain lost values can make a tuple invalid.
            final int[] check = new int[sc.length];
            int checks = 0;
            for(int k = 0; k < sc.length; ++k)
                if(dom[sc[k]] != (1L << values[sc[k]].length) - 1)
                    check[checks++] = k;
            final int[] ord = order[c];
            int s = size[c];
            for(int i = 0; i < s;) {
                final int[] t = table[c][ord[i]];
                boolean valid = true;
                for(int j = 0; j < checks && valid; ++j)
                    valid = (dom[sc[check[j]]] >>> t[check[j]] & 1) != 0;
                if(valid) {
                    for(int k = 0; k < sc.length; ++k)
                        supported[k] |= 1L << t[k];
                    ++i;
                } else {
                    final int swap = ord[--s];
                    ord[s] = ord[i];
                    ord[i] = swap;
                }
            }
            size[c] = s;
            for(int k = 0; k < sc.length; ++k) {
                final int x = sc[k];
                final long d = dom[x] & supported[k];
                if(d == dom[x])
                    continue;
                if(d == 0 || universal[x])
                    return false;
                dom[x] = d;
                for(final int o : on[x])
                    if(!queued[o] && o != c) {
                        queue[(head + count++) % m] = o;
                        queued[o] = true;
                    }
            }
        }
        return true;
    }

    /** @return The truth of the problem with the variables before x decided. */
    boolean search(final int x) {
        if(x == n)
            return true;
        final long d = dom[x];
        final long[] keepdom = dom.clone();
        final int[] keepsize = size.clone();
        for(int i = 0; i < values[x].length; ++i) {
            if((d >>> i & 1) == 0)
                continue;
            ++nodes;
            dom[x] = 1L << i;
            final boolean ok = propagate(on[x]) && search(x + 1);
            System.arraycopy(keepdom, 0, dom, 0, n);
            System.arraycopy(keepsize, 0, size, 0, size.length);
            if(ok != universal[x])
                return ok;
        }
        return universal[x];
    }

    /** Usage: qcspsolve FILE. */
    public static void main(final String[] args) throws IOException {
        final qcspsolve p = read(args[0]);
        final boolean result = p.solve();
        System.out.println(p.name + ": nodes " + p.nodes + ": " + result);
    }
}

/**
 * The same solver, printing the answer first.
 */
class blocksolve {
    /** Usage: blocksolve FILE [flag]; the flag the caller passes is not used. */
    public static void main(final String[] args) throws IOException {
        final qcspsolve p = qcspsolve.read(args[0]);
        final boolean result = p.solve();
        System.out.println(result + ":" + p.name + ":nodes " + p.nodes);
    }
}
