package queso.constraints;

import java.util.Comparator;

/**
 * Orders tuples by the value at position index first, then by the other positions in order.
 */
public class TupleComparator implements Comparator<int[]> {
    final int index;
    final int arity;

    public TupleComparator(final int index, final int arity) {
        this.index = index;
        this.arity = arity;
    }

    @Override
    public int compare(final int[] a, final int[] b) {
        if(a[index] != b[index])
            return a[index] < b[index] ? -1 : 1;
        for(int i = 0; i < arity; ++i)
            if(a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        return 0;
    }
}
