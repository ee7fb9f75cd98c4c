/*
 * The tuple holds a flag, a height h, a chosen column, then cells from vals[3] on. With the flag
 * at 1, or a column other than col, every cell from h+3 on must be 2. When h equals rows, only a
 * column other than col passes.
 */
package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4redmove_pred implements predicate_wrapper {
  
  final int col;
  final int rows;
  c4redmove_pred(int col, int rows){
    this.col=col;
    this.rows = rows;
  }
  
    public boolean predicate(tuple tuple){
      

      if(tuple.vals[0]==1){
          for(int i=tuple.vals[1]+3; i<tuple.vals.length; i++)
              if(tuple.vals[i]!=2) return false;
          return true;
      }
      if(tuple.vals[1] == rows)
          return !(tuple.vals[2] == col);
      else{
          if(tuple.vals[2]==col){
              // For col, the cell at h+3 must be 0; for example, h=2 needs vals[5]==0.
              if(tuple.vals[tuple.vals[1]+3]!=0) return false;
              for(int i=tuple.vals[1]+4; i<tuple.vals.length; i++)
                  if(tuple.vals[i]!=2) return false;
          }else{
              for(int i=tuple.vals[1]+3; i<tuple.vals.length; i++)
                  if(tuple.vals[i]!=2) return false;
          }
          return true;
      }
      
  }
}
