package queso.constraints;

/**
   This class implements a predicate that decides membership
   in a list of explicit tuples.  It is meant to be used as an
   argument to the {@link table_constraint} constructor.
*/
public class table_predicate implements predicate_wrapper {
    /**
       The tuples to check for membership against.
       Stored as a lexicographically sorted array of arrays.  This
       is the representation that {@link tuples#binarysearch} requires.
    */
    final int[][] table;

    /**
       Constructs a predicate_wrapper object that checks for membership
       in the given table.
       @param t  The tuples to be checked for membership.
    */
    public table_predicate(final int[][] t) {
        // The array is kept by reference, so the caller must pass it already sorted the way
        // tuples.binarysearch expects and must not reorder it afterwards.
        table = t;
    }

    /**
       Checks whether a tuple of values is a member of the explicit
       list of tuples passed to the constructor.
       @param t  The values to check for membership in the table.
       @return True if {@code t} is in the list, false otherwise.
    */
    @Override
    public boolean predicate(final tuple t) {
        // binarysearch signals absence with -1; any other result means the tuple is present.
        if(tuples.binarysearch(t.vals, table) == -1)
            return false;
        else
            return true;
    }
}
