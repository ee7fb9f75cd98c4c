package queso.core;

/**
 * Value choice for the search: the value to try next for a variable with more than one value left.
 */
public interface heuristic {
    /**
       @return A value present in v.
    */
    int choosevalue(variable v);
}
