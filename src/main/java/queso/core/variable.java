package queso.core;

/**
 * A named variable of one problem. Variables are quantified in the order in which they are
 * created with their qcsp; id() is that creation index, from 0.
 */
public abstract class variable {
    /**
       The problem this variable belongs to.
    */
    final qcsp q;

    /**
       The name given at creation; toString() returns it.
    */
    final String name;

    /**
       The creation index within q.
    */
    final int id;

    variable(final qcsp q, final String name) {
        this.q = q;
        this.name = name;
        id = q.variables.size();
    }

    /**
       @return The creation index of this variable in its problem, from 0.
    */
    public int id() {
        return id;
    }

    /**
       @return true for a universally quantified variable.
    */
    public abstract boolean quant();

    @Override
    public String toString() {
        return name;
    }
}
