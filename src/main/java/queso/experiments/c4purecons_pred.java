/*
 * Accepts every tuple except one where vals[0] is 2, vals[1] is not rows and vals[2] equals value;
 * such a tuple also needs vals[3] to equal value.
 */
package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4purecons_pred implements predicate_wrapper {
  
  final int value;
  final int rows;
  c4purecons_pred(int val,int rows){
    this.value=val;
    this.rows = rows;
  }
  
    public boolean predicate(tuple tuple){


      if((tuple.vals[0] == 2)&&tuple.vals[1]!=rows){
        if(tuple.vals[2]==value){
          return tuple.vals[3] == value;
        }else return true;
      }else return true;
  }
}
