package queso.core;

/**
 * A universally quantified integer variable. Its values may carry weights (jsqcsp.bandb2 takes
 * their weighted mean); without weights every value weighs 1.
 */
public class universal extends mid_domain {
    /**
       weights[i] is the weight of value lowerbound()+i at creation; null for equal weights.
    */
    int[] weights;

    /**
       A variable with the values lb..ub.
    */
    public universal(final int lb, final int ub, final qcsp q, final String name) {
        super(lb, ub, q, name);
    }

    /**
       A variable with the values 0..d-1.
    */
    public universal(final int d, final qcsp q, final String name) {
        super(0, d - 1, q, name);
    }

    public boolean quant() {
        return true;
    }

    /**
       @param w w[i] is the weight of value lowerbound()+i.
    */
    public void setweights(final int[] w) {
        weights = w;
    }

    /**
       @return The weight of val; 1 when no weights were set.
    */
    public int weight(final int val) {
        return weights == null ? 1 : weights[val + offset];
    }
}
