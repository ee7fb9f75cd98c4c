package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

/**
 * vals[3] must equal vals[1], except when vals[0] is not 1 and vals[1] is below rows with vals[2]
 * equal to col, where it is one more. Once vals[1] reaches rows, vals[3] must equal rows.
 */
class c4reviseheight_pred implements predicate_wrapper {
  
  final int col;
  final int rows;
  c4reviseheight_pred(int col, int rows){
    this.col=col;
    this.rows = rows;
  }
  
    public boolean predicate(tuple tuple){
        if(tuple.vals[0]==1)
          return tuple.vals[1]==tuple.vals[3];
        if(tuple.vals[1]<rows){
            if(tuple.vals[2]==col) return tuple.vals[1]+1==tuple.vals[3];
            return tuple.vals[1]==tuple.vals[3];
        }else return tuple.vals[3]==rows;
  }
}
