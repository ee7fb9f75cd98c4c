package queso.core;

/**
 * An existentially quantified integer variable.
 */
public class existential extends mid_domain {
    /**
       A variable with the values lb..ub.
    */
    public existential(final int lb, final int ub, final qcsp q, final String name) {
        super(lb, ub, q, name);
    }

    /**
       A variable with the values 0..d-1.
    */
    public existential(final int d, final qcsp q, final String name) {
        super(0, d - 1, q, name);
    }

    public boolean quant() {
        return false;
    }
}
