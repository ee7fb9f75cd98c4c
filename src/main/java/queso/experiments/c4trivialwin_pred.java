package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

/**
 * Rejects exactly the tuples beginning 0, height, 1, 1, 1 and passes all others; for those tuples
 * vals[4] is 1, so the last test gives false.
 */
class c4trivialwin_pred implements predicate_wrapper {
  
  final int height;
  
    c4trivialwin_pred(int height){
	this.height=height;
        
    }
  
    public boolean predicate(tuple tuple){
        if(!(tuple.vals[0]==0 && tuple.vals[1] == height && tuple.vals[2] == 1 && tuple.vals[3] == 1 && tuple.vals[4] == 1))
            return true;
        return tuple.vals[4] == 0;
    }
}
