package queso.constraints;

/**
 * A partial assignment: vals[i] is given to the scope position vars[i].
 */
public class pa {
    public final int[] vars;
    public final int[] vals;

    public pa(final int[] vars, final int[] vals) {
        this.vars = vars;
        this.vals = vals;
    }
}
