package queso.constraints;

import java.util.Comparator;

import queso.core.mid_domain;

/**
 * Orders variables by id(), that is, in quantifier order.
 */
public class varcompare implements Comparator<mid_domain> {
    @Override
    public int compare(final mid_domain a, final mid_domain b) {
        return Integer.compare(a.id(), b.id());
    }
}
