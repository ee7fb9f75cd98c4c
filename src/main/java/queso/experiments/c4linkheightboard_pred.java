/*
 * Accepts a tuple when its entry at index rows equals the index of the first 2 among the first
 * rows entries, or rows if there is none; for example, cells 1,0,2,2,2,2 need 2.
 */
package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4linkheightboard_pred implements predicate_wrapper {

  final int rows;
  c4linkheightboard_pred(int rows){
      this.rows=rows;
  }

    public boolean predicate(tuple tuple){
	
	int global_height;
	
	for(global_height=0; global_height<rows; global_height++)
	    if(tuple.vals[global_height]==2) break;
	    
	
	return (tuple.vals[rows]==global_height);
    }
}
