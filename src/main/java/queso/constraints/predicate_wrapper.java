package queso.constraints;

/**
 * A relation given by a test on each tuple of values.
 */
public interface predicate_wrapper {
    /**
       @return true when the values of t, in scope order, satisfy the relation.
    */
    boolean predicate(tuple t);
}
