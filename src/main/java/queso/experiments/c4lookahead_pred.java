/*
 * Three-move lookahead on a rows-by-cols grid; the tuple holds the cells column first, then three
 * column choices. Stones go in as colour 0, colour 1, colour 0, each in the lowest empty cell.
 * After the grid is read and after each move, a line of four decides the result, and a full column
 * ends the check. If nothing has decided by then, every single colour-1 reply is tried: any line
 * it makes fails the tuple, otherwise the tuple passes.
 */
package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;
import queso.core.qcsp;

class c4lookahead_pred implements predicate_wrapper {

  final int rows;final int cols;
  
  final int[][] board;
  c4lookahead_pred(int rows, int cols){
    this.rows=rows; this.cols=cols;
    
    this.board=new int[rows][];
    for(int i=0; i<rows; i++)
      board[i]=new int[cols];
  }
  
  final boolean record = false;
  int numinvocations = 0;
  qcsp prob;
  int counter = 0;
  public boolean predicate(tuple tuple){

      // Index m + k*rows gives row m of column k, with row 0 at the bottom.
      for(int k=0; k<cols; k++) for(int m=0; m<rows; m++)
	{ board[m][k]=tuple.vals[m+k*rows]; }

      int action_1 = tuple.vals[rows*cols]; int action_2 = tuple.vals[rows*cols+1]; int action_3 = tuple.vals[rows*cols+2];
      
      if(checklines(board)) return true; // *we* won

      int action_1_tmp = 0;
	   for(int m=0; m<rows; m++)
	   if(board[m][action_1]==2){
	   board[m][action_1]=0;// switch turn!!
	   action_1_tmp=1;
	   break;
	   }
	   // A full column for either colour-0 move fails the tuple, while a full column for the
	   // colour-1 move passes it.
	   if(action_1_tmp==0) return false;

      if(checklines(board)) return true;
      
      int action_2_tmp = 0;
      for(int m=0; m<rows; m++)
	if(board[m][action_2]==2){
	  board[m][action_2]=1;//switch turn!!
	  action_2_tmp=1;
	  break;
	}
      if(action_2_tmp==0) return true;
      
      // A line right after the colour-1 stone fails; lines right after colour-0 stones pass.
      if(checklines(board)) return false;
      
      int action_3_tmp = 0;
      for(int m=0; m<rows; m++)
	if(board[m][action_3]==2){
	  board[m][action_3]=0;//switch turn!!
	  action_3_tmp=1;
	  break;
	}
      if(action_3_tmp==0) return false;
      if(checklines(board)) return true;
     
      for(int cc = 0; cc<cols; cc++){
          if(board[rows-1][cc]==2){//handle this one his way!
              int vv = 0;
              for(int o=0; o<rows; o++){
                  if(board[o][cc]==2){
                      board[o][cc]=1;//switch turn again !!!
                      vv=1;
                      break;
                  }
              }
              assert(vv==1);
	      if(checklines(board)) return false;
              
              // undo the trial move: clear the topmost stone of this column
              for(int m=0; m<=rows; m++)
                  if(m==rows || board[m][cc]==2){
                      // With stones stacked from row 0 up, the first empty cell sits just above
                      // the trial stone, so m-1 is its row; m==rows ends the scan when the trial
                      // filled the top cell.
                      board[m-1][cc]=2;
                      break;
                  }


          }
      }

      return true;
  }
  
  boolean checklines(int[][] b){
  
  for(int i=0; i<rows; i++){
    for(int cc=0; cc<cols-3; cc++){
      if((b[i][cc]==0&&b[i][cc+1]==0&&b[i][cc+2]==0
	  &&b[i][cc+3]==0)||(b[i][cc]==1
			     &&b[i][cc+1]==1&&b[i][cc+2]==1
			     &&b[i][cc+3]==1))
	return true;
    }
  }
  for(int j=0; j<cols; j++){
    for(int k=0; k<rows-3; k++){
      if((b[k][j]==0&&b[k+1][j]==0&&b[k+2][j]==0
	  &&b[k+3][j]==0)||(b[k][j]==1
			    &&b[k+1][j]==1&&b[k+2][j]==1
			    &&b[k+3][j]==1))
	return true;
    }
  }

  for(int j=0; j<cols-3; j++){
    for(int k=0; k<rows-3; k++){
      if((b[k][j]==0&&b[k+1][j+1]==0&&b[k+2][j+2]==0
	  &&b[k+3][j+3]==0)||(b[k][j]==1
			      &&b[k+1][j+1]==1&&b[k+2][j+2]==1
			      &&b[k+3][j+3]==1))
	return true;
    }
  }

  for(int j=0; j<cols-3; j++){
    for(int k=3; k<rows; k++){
      if((b[k][j]==0&&b[k-1][j+1]==0&&b[k-2][j+2]==0
	  &&b[k-3][j+3]==0)||(b[k][j]==1
			      &&b[k-1][j+1]==1&&b[k-2][j+2]==1
			      &&b[k-3][j+3]==1))
	return true;
    }
  }
  return false;

}
  void printboard(){
    for(int k=rows-1; k>=0; k--){
      for(int l=0; l<cols; l++)
	System.out.print(board[k][l]+" | ");
      System.out.println();
    }
  }
}
