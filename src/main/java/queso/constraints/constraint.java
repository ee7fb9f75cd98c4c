package queso.constraints;

import queso.core.intnum_bounds;
import queso.core.qcsp;

/**
 * Base class of the constraints: the constructor registers the constraint with its problem, which
 * queues it, and with each variable of its scope, which wakes it on every change.
 */
public abstract class constraint {
    /**
       The problem this constraint belongs to.
    */
    protected final qcsp q;

    /**
       Set while the constraint waits in its problem's propagation queue.
    */
    public boolean queued = false;

    protected constraint(final intnum_bounds[] scope, final qcsp q) {
        this.q = q;
        for(int a = 0; a < scope.length; ++a)
            scope[a].watch(this);
        q.add_constraint(this);
    }

    /**
       Prunes the scope's domains after a change. When every variable of the scope is fixed, it
       fails exactly when the constraint is violated.
       @return false when the constraint cannot be satisfied, or a universal value would have to go.
    */
    public abstract boolean propagate();

    /**
       @return true only when the constraint can no longer fail.
    */
    public abstract boolean entailed();
}
