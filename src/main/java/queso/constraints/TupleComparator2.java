/*
 * Sorts the allowed-tuple tables of the GAC-schema constraints, handing each comparison to
 * tuples.comparetuples.
 */
package queso.constraints;

import java.util.Comparator;

/**
 * Orders tuples lexicographically.
 */
public class TupleComparator2 implements Comparator<int[]> {
    @Override
    public int compare(final int[] a, final int[] b) {
        return tuples.comparetuples(a, b);
    }
}
