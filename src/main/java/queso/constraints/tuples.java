package queso.constraints;

import java.util.ArrayList;
import java.util.Random;
import java.util.TreeSet;

import queso.core.mid_domain;

/**
 * Static helpers on tables: arrays of tuples, each an int[] of values in scope order. A sorted
 * table is in lexicographic order.
 */
public final class tuples {
    private tuples() {
    }

    /**
       @return The index of t in the sorted table, or -1 when it is not there.
    */
    public static int binarysearch(final int[] t, final int[][] table) {
        int low = 0;
        int high = table.length - 1;
        while(low <= high) {
            final int mid = (low + high) >>> 1;
            final int c = comparetuples(table[mid], t);
            if(c < 0)
                low = mid + 1;
            else if(c > 0)
                high = mid - 1;
            else
                return mid;
        }
        return -1;
    }

    /**
       @return Every tuple over the current domains of vars that p accepts, sorted.
    */
    public static int[][] pred2table(final predicate_wrapper p, final mid_domain[] vars) {
        final ArrayList<int[]> accepted = new ArrayList<int[]>();
        final int[] t = first(vars);
        if(t != null)
            do {
                final int[] copy = t.clone();
                if(p.predicate(new tuple(copy)))
                    accepted.add(copy);
            } while(next(t, vars));
        return accepted.toArray(new int[accepted.size()][]);
    }

    /**
       @return n distinct random tuples over the current domains of vars (all of them when there
               are no more than n), sorted.
    */
    public static int[][] generatetuples(final int arity, final mid_domain[] vars, final Random r,
                                         final int n) {
        double total = 1;
        final int[][] values = new int[arity][];
        for(int i = 0; i < arity; ++i) {
            values[i] = values(vars[i]);
            total *= values[i].length;
        }
        if(n >= total)
            return generateprobability(arity, vars, r, 2f);
        final TreeSet<int[]> drawn = new TreeSet<int[]>(new TupleComparator2());
        while(drawn.size() < n) {
            final int[] t = new int[arity];
            for(int i = 0; i < arity; ++i)
                t[i] = values[i][r.nextInt(values[i].length)];
            drawn.add(t);
        }
        return drawn.toArray(new int[n][]);
    }

    /**
       @return The tuples over the current domains of vars, each kept with probability p, sorted.
    */
    public static int[][] generateprobability(final int arity, final mid_domain[] vars,
                                              final Random r, final float p) {
        final ArrayList<int[]> kept = new ArrayList<int[]>();
        final int[] t = first(vars);
        if(t != null)
            do {
                if(r.nextFloat() < p)
                    kept.add(t.clone());
            } while(next(t, vars));
        return kept.toArray(new int[kept.size()][]);
    }

    /**
       @param table A sorted table.
       @return The tuples over the current domains of vars that are not in table, sorted.
    */
    public static int[][] fliptable(final int[][] table, final mid_domain[] vars) {
        final ArrayList<int[]> missing = new ArrayList<int[]>();
        final int[] t = first(vars);
        if(t != null)
            do {
                if(binarysearch(t, table) == -1)
                    missing.add(t.clone());
            } while(next(t, vars));
        return missing.toArray(new int[missing.size()][]);
    }

    /**
       @return true when every value of t is still present in its variable.
    */
    public static boolean valid(final int[] t, final mid_domain[] vars) {
        for(int i = 0; i < t.length; ++i)
            if(!vars[i].is_present(t[i]))
                return false;
        return true;
    }

    /**
       @return Below 0, 0 or above 0 as a is lexicographically before, equal to or after b.
    */
    public static int comparetuples(final int[] a, final int[] b) {
        for(int i = 0; i < a.length; ++i)
            if(a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        return 0;
    }

    /**
       @return true when v is an element of a (which may hold nulls).
    */
    public static boolean in(final mid_domain[] a, final mid_domain v) {
        for(int i = 0; i < a.length; ++i)
            if(a[i] == v)
                return true;
        return false;
    }

    /**
       @return The table as text, one tuple a line.
    */
    public static String atos(final int[][] table) {
        final StringBuilder sb = new StringBuilder();
        for(int i = 0; i < table.length; ++i) {
            sb.append('\n');
            for(int j = 0; j < table[i].length; ++j)
                sb.append(table[i][j]).append(' ');
        }
        return sb.toString();
    }

    /**
       @return The values present in v, ascending.
    */
    static int[] values(final mid_domain v) {
        final int[] vals = new int[v.domsize()];
        int k = 0;
        for(int a = v.lowerbound(); a <= v.upperbound(); ++a)
            if(v.is_present(a))
                vals[k++] = a;
        return vals;
    }

    /**
       @return The least tuple over the current domains, or null when a domain is empty.
    */
    static int[] first(final mid_domain[] vars) {
        final int[] t = new int[vars.length];
        for(int i = 0; i < vars.length; ++i) {
            if(vars[i].empty())
                return null;
            t[i] = vars[i].lowerbound();
        }
        return t;
    }

    /**
       Advances t to the next tuple over the current domains in lexicographic order.
       @return false, after t passed the last tuple.
    */
    static boolean next(final int[] t, final mid_domain[] vars) {
        for(int i = t.length - 1; i >= 0; --i) {
            do
                ++t[i];
            while(t[i] <= vars[i].upperbound() && !vars[i].is_present(t[i]));
            if(t[i] <= vars[i].upperbound())
                return true;
            t[i] = vars[i].lowerbound();
        }
        return false;
    }
}
