package queso.core;

/**
 * State that follows the problem's backtrack levels: qcsp.add_backtrack_level() and
 * qcsp.backtrack() call these on every stateful constraint.
 */
public interface stateful {
    void add_backtrack_level();

    void backtrack();
}
