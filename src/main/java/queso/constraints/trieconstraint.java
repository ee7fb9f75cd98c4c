package queso.constraints;

import java.util.Arrays;

import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stateful;

/**
   This class stores tuples in a set of tries and allows them to be
   queried for the next supporting tuple after a given pair <var, val>.
 */
public class trieconstraint extends gac_schema implements stateful { 

    /**
     * Nested class, maintains a trie for tuples and allows
     * retrieval of 'next' supporting tuples given a <var, val>
     * pair
     */
    private final class TupleTrie {
        //how many variables does the constraint have?
        final int arity;
        
        //which index is the trie 'based' on?
        final int significantIndex;
        
        //delimiter should be one less than the lowest possible value in domain
        int delim;
        
        //trie[i] holds level i: values with child and back pointers, blocks ended by delim
        final int[][] trie;
        
        //per value of the significant variable, the last support position found; -1 if none
        final int[] last_tuple_pointer;
        
        //all the variables
        final mid_domain[] variables;

        
        //full list of supports (if needed directly)
        final int[][] tuplelist;
        
        /**
         * Builds a trie with the significant variable at level 0 and the others after it in tuple
         * order. Level 0 holds pairs (value, child block start). Middle levels hold triples
         * (value, child start, parent slot). The last level holds pairs (value, parent slot). Each
         * sibling block ends with delim.
         */
        TupleTrie(final int index, final int[][] supports, final mid_domain[] variables) {
            final int size = supports.length;
            arity = supports[0].length;
            significantIndex = index;
            this.variables = variables;
            // delim starts at -1 and drops below the least stored value, so no value can equal it.
            // For example, a least value of -3 gives -4.
            delim = -1;
           
            //initialise the delimiter to be one less than the least value in the given supports
            for(int a = 0; a < size; ++a)
                for(int b = 0; b < arity; ++b) {
                    if(supports[a][b] <= delim) {
                        delim = supports[a][b] - 1;
                    }
                }
            
            //sort the supports
            Arrays.sort(supports, new TupleComparator(index, arity));
            
            //the tuple list is the sorted supports
            tuplelist = supports.clone();
            
            //initialise the trie
            int[][] formtrie = new int[arity][size * 4];
            
            //fill the trie full of delimiters
            for(int i = 0; i < arity; ++i)
                Arrays.fill(formtrie[i], delim);
            
            // last_values tracks the prefix of the previous tuple per level; levsize is the next
            // free slot per level. formtrie allows four slots per tuple per level.
            int[] last_values = new int[arity];
            int[] levsize = new int[arity];
            
            Arrays.fill(last_values, delim);
            Arrays.fill(levsize, 0);
         
            for(int j = 0; j < size; ++j) {
                
                final int[] thistuple = supports[j];

                assert thistuple[index] != delim;
                // A new significant value opens a level-0 entry. With arity above 1, it also
                // closes the previous level-1 block and records where the new block starts.
                if(thistuple[index] != last_values[0]) {
                    last_values[0] = thistuple[index];
                    
                    formtrie[0][levsize[0]++] = thistuple[index];
                    
                    if(arity > 1) {
                        if(levsize[1] > 0)
                            formtrie[1][levsize[1]++] = delim;
                        
                        formtrie[0][levsize[0]++] = levsize[1];
                        
                        // Resetting the next level forces a fresh entry there, even if the value
                        // repeats under a new parent.
                        last_values[1] = delim;
                    }
                }
                
                for(int i = 1; i < arity; ++i) {
                    // Maps a trie level to a tuple position. With arity 4 and index 2, levels 1, 2
                    // and 3 read positions 0, 1 and 3.
                    final int tupleindex = (i <= index) ? (i - 1) : i;
                    
                    if(thistuple[tupleindex] != last_values[i]) {
                        
                        last_values[i] = thistuple[tupleindex];
                        
                        formtrie[i][levsize[i]++] = thistuple[tupleindex];
                                                                       
                        if(i < (arity - 1)) {    
                            if(levsize[i + 1] > 0)
                                formtrie[i + 1][levsize[i + 1]++] = delim;

                            formtrie[i][levsize[i]++] = levsize[i + 1];
                                        
                            last_values[i + 1] = delim;
                        }                 
                         
                        // The back pointer is the parent's value slot. levsize[i-1] has already
                        // moved past the parent's 2 slots at level 0, or its 3 slots deeper. For
                        // example, a level-0 parent at slot 4 leaves levsize 6, so the back
                        // pointer is 4.
                        formtrie[i][levsize[i]++] = levsize[i - 1] - (i == 1 ? 2 : 3);
                    }
                }                      
            }
           
            //dynamically size the trie
            trie = new int[arity][];

            for(int i = 0; i < arity; ++i) {
                trie[i] = new int[levsize[i]];
                System.arraycopy(formtrie[i], 0, trie[i], 0, trie[i].length);
            }
            
            // The cache is indexed by val + offset() of the significant variable; -1 means no
            // support has been found yet.
            last_tuple_pointer = new int[variables[index].domsize()];
            Arrays.fill(last_tuple_pointer, -1);
        }
        
        //print out the trie for this level
        @Override
        public String toString() {
            final StringBuffer buffer = new StringBuffer();
            
            for(int a = 0; a < arity; ++a) {
                buffer.append("Trie Level: " + a + ":\n");
                int i = 0;
                while(i < trie[a].length) {
                    if(trie[a][i] != delim) { 
                        buffer.append("val: " + trie[a][i++] + " ");
                        if(a < (arity - 1))    
                            buffer.append("points to idx: " +
                                       trie[a][i++] + " ");
                        if(a > 0)
                            buffer.append("ptr back to idx: " +
                                       trie[a][i++]);
                        buffer.append("\n");
                    }
                    else {
                        buffer.append("End of blk.\n");
                        ++i;
                    }
                }
            }
            return buffer.toString();
        }
        
        //returns the next supporting tuple for value 'val' of the significant variable, or null
        public int[] nextSupportingTuple(int val) {
            
            final int pointer = last_tuple_pointer[val + variables[significantIndex].offset()];
            
            int level = arity;
            int position = -1;
            
            // With no cached support, scan level 0 with stride 2 for val; if val is absent, it has
            // no support at all.
            if(pointer == -1) {
                level = 1;
                int a = 0;
                boolean flag = false;
                while(a < trie[0].length) {
                    if(trie[0][a] == val) {
                        flag = true;
                        break;
                    }
                    a += 2;
                }
                
                if(flag)
                    position = trie[0][a + 1];
                else
                    return null;
            } else {
                // Walk up from the cached leaf. Each removed value found overwrites level and
                // position, so the search resumes at the removed value closest to the root. If
                // nothing was removed, the cached tuple is still valid and is returned.
                int now = pointer;
                for(int j = arity - 1; j > 0; --j) {
                    if(!inDomain(trie[j][now], j)) {
                        level = j;
                        position = now;
                    }
                    // The parent pointer is at offset 1 on the last level and at offset 2 on
                    // middle levels.
                    now = trie[j][now + (j == (arity - 1) ? 1 : 2)];
                }
                
                if(level == arity)
                    return reconstructTuple(pointer);
            }
                    
            return searchTrie(level, position, val);            
        }
        
        /**
         * Depth-first walk in sorted order from (level, pos), skipping values that have left their
         * domains. On reaching a live last-level entry, it caches the position and returns the
         * tuple. Running off the end wraps once to the start of val's block. lastparent records
         * the lowest position seen per level before the wrap, so the second pass stops where the
         * first began. 2000000000 stands for "no bound yet".
         */
        private int[] searchTrie(int level, int pos, int val) {            
            boolean first = false;
            int[] lastparent = new int[arity];
            Arrays.fill(lastparent, 2000000000);
            
            while(!first || ((level != 0) && (pos <= lastparent[level]) && (pos != trie[level].length))) {
                if((level == 0) || (pos == trie[level].length)) {
                    first = true;
                    boolean flag = false;
                    
                    int a = 0;
                    while(a < trie[0].length) {
                        if(trie[0][a] == val) {
                            flag = true;
                            break;
                        }
                        a += 2;
                    }
                    
                    assert flag;
                    
                    level = 1;
                    pos = trie[0][a + 1];
                    
                    continue;
                }
                
                if(!first && (lastparent[level] > pos)) {
                    lastparent[level] = pos;
                }
                
                // delim ends a sibling block. The slot before it is the last sibling's back
                // pointer, so the walk climbs to the parent and moves past the parent's entry.
                if(trie[level][pos] == delim) {
                    final int oldpos = trie[level][pos - 1];
                    --level;
                    pos = oldpos + ((level == (arity - 1)) ? 2 : 3);
                    continue;
                }
                
                // A live value at the last level completes a support; otherwise descend into its
                // child block.
                if(inDomain(trie[level][pos], level)) {
                    if(level == arity - 1) {
                        last_tuple_pointer[val + variables[significantIndex].offset()] = pos;                
                        return reconstructTuple(pos);
                    } else {
                        pos = trie[level][pos + 1];
                        ++level;        
                    }
                } else
                    pos += ((level == arity - 1) ? 2 : 3);
            }
            return null;
        }
        
        private boolean inDomain(int val, int indx) {
            // Inverse of the level-to-position mapping used when building the trie.
            final int idx = (indx > significantIndex) ? indx : (indx - 1);
            return variables[idx].is_present(val);
        }

        /**
         * Follows back pointers from a last-level slot up to level 0, placing each value at its
         * tuple position; the significant value is written last.
         */
        int[] reconstructTuple(int pos) {
            final int[] tuple = new int[arity];
            
            for(int a = arity - 1; a > 0; --a) {
                tuple[a > significantIndex ? a : a - 1] = trie[a][pos];
                pos = trie[a][pos + (a == (arity - 1) ? 1 : 2)];
            }
            tuple[significantIndex] = trie[0][pos];
            return tuple;
        }
    }
        
    
    //list of tries corresponding to the variables of the constraint
    final TupleTrie[] tupleTries;
    
    // number of variables covered by this constraint
    final int arity;
    
    public trieconstraint(final mid_domain[] vars, final qcsp q,
                          final predicate_wrapper pred) {
        super(vars, q);
        // One trie per variable, each sorted with that variable first, so supports for any
        // variable are found by prefix.
        tupleTries = new TupleTrie[variables.length];
        arity = variables.length;
        // The table is built once and shared by all tries. Each TupleTrie sorts it in place and
        // clones the row order right after its own sort.
        final int[][] table = tuples.pred2table(pred, variables);
        for(int a = 0; a < arity; ++a)
            tupleTries[a] = new TupleTrie(a, table, variables);
    }
        
    public trieconstraint(final mid_domain[] vars, final qcsp q,
                          final int[][] tuplelist) {
        super(vars, q);
        tupleTries = new TupleTrie[variables.length];
        arity = variables.length;
        for(int a = 0; a < arity; ++a)
            tupleTries[a] = new TupleTrie(a, tuplelist, variables);
    }
         
    /**
       Retrieves the next valued tuple supporting the given assignment.
       @param assignment The assignment for which a support is to be found.
       @param last       Not used by this constraint.
       @return           The soonest tuple tried that is a valid support,
                         null otherwise.
    */
    
    @Override
    public tuple seekNextSupport(final pa assignment, final tuple last){
        // Only single-variable assignments are served.
        assert assignment.vars.length == 1;
        
        final int var = assignment.vars[0];
        final int val = assignment.vals[0];
       
        //if possible, find a non-deleted existing tuple in the relation.
        int[] newtuple = tupleTries[var].nextSupportingTuple(val);        
                        
        //We'll return a fresh, disconnected tuple that contains at least the values.
        if(newtuple != null)
            return new tuple(newtuple);

        // Null means val has no remaining support for this variable.
        return null;
    }
        
    
    /*
      Is TRIE {constraint,propagator} trivially entailed? 
      For now, returning false all the time is the safe generic thing to do...
    */
    @Override
    public boolean entailed() {
        return false;
    }
}
