package queso.constraints;

/**
   This class represents variable-blank tuple values. Tuples consist
   of a series of integer values and connectivity flags describing
   whether the tuple is a member of another data structure.
 */
public final class tuple { 
    // Within list connectivity lists
    // next[] and prev[] are used by other components of the constraint.
    
    /**
       The list of next-pointers in the support structures.
    */
    final tuple[] next;
    
    /**
       The list of prev-pointers in the support structures.
    */
    final tuple[] prev;
    
    /**
       The list of boolean flags saying whether a tuple has
       been added to any of multiple linked lists.
    */
    final boolean[] in_list;
    
    /**
       The finalized, immutable values of the tuple.
    */
    public final int[] vals;
    

    /**
       Generates a new tuple wrapping the values in {@code tuple}.
       @param tuple The values to initialize this tuple with.
    */
    public tuple(final int[] tuple) {
        // The array is held, not copied, so later writes by the caller show through vals.
        vals = tuple;

        // One next, prev and in_list slot per position, so the tuple can sit in a separate list
        // for each variable.
        next = new tuple[tuple.length];
        prev = new tuple[tuple.length];
        in_list = new boolean[tuple.length];
        
        //tuple is seen as not connected initially.
        for(int a = 0; a < in_list.length; ++a)
            in_list[a] = false;
    }
    
    /**
       Returns the string representation of the tuple.
       @return  The string representation of the tuple's values.
    */
    @Override
    public String toString() {
        String st = "";
        for(int a = 0; a < vals.length; ++a)
            st += vals[a] + " ";
        
        st += "in_list:";
        
        for(int a = 0; a < vals.length; ++a)
            st += in_list[a] + " ";
        
        return st;
    }

    /**
       Returns a basic hash of the current tuple.
       @return  A constrained-range hash of the current tuple.
    */
    @Override
    public int hashCode() {
        // Shift binds looser than +, so each step computes (hash + vals[k]) << 2. For example, {1,
        // 2} gives (0+1)<<2 = 4, then (4+2)<<2 = 24. With long tuples, early values shift out of
        // the 32 bits.
        int hash = 0;
        for(int k = 0; k < vals.length; ++k) 
            hash = hash + vals[k] << 2;
        return hash;
    }

    /**
       Returns true if and only if the objects are both
       tuples with the same values for the same variables.
       @param o   An object to compare to.
       @return         true if the objects are equal, false otherwise.
    */
    @Override
    public boolean equals(final Object o) {
        // Equality looks only at values; links and in_list flags are ignored, which matches
        // hashCode.
        if( o instanceof tuple ) {
            if(((tuple)o).vals.length != vals.length)
                return false;
            for(int a = 0; a < vals.length; ++a)
                if(vals[a] != ((tuple) o).vals[a])
                    return false;
            return true;
        }
        else
            return false;
    }
}
