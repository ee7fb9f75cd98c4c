/*
 * Two-move lookahead on a rows-by-cols grid; the tuple holds the cells column first, then two
 * column choices. A grid that already has a line of four passes. Otherwise a colour-1 stone goes
 * into action_1 and a colour-0 stone into action_2, and every single colour-1 reply is then tried.
 * The board field is scratch space, overwritten on every call.
 */
package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4lookahead5_pred implements predicate_wrapper {

  final int rows;final int cols;

  final int[][] board;
  final boolean toreturn;
  /**
   * toreturn is the verdict when no stage decides; this constructor makes it true.
   */
  c4lookahead5_pred(int rows, int cols){
    this.rows=rows; this.cols=cols;

    this.board=new int[rows][];
    for(int i=0; i<rows; i++)
      board[i]=new int[cols];
    this.toreturn = true;
  }
  c4lookahead5_pred(int rows, int cols,boolean toret){
    this.rows=rows; this.cols=cols;

    this.board=new int[rows][];
    for(int i=0; i<rows; i++)
      board[i]=new int[cols];
    this.toreturn = toret;
  }

  final boolean record = false;
  int numinvocations = 0;
  int counter = 0;

    public boolean predicate(tuple tuple){

	// Cell (row m, column k) is vals[m + k*rows], so with rows=6, row 2 of column 1 is vals[8];
	// row 0 is the bottom.
	for(int k=0; k<cols; k++) for(int m=0; m<rows; m++) { board[m][k]=tuple.vals[m+k*rows]; }
	
	int action_1 = tuple.vals[rows*cols]; int action_2 = tuple.vals[rows*cols+1]; 
	
	if(checklines(board)) return true;
      
	int action_1_tmp = 0;
	for(int m=0; m<rows; m++)
          if(board[m][action_1]==2){
	      board[m][action_1]=1;// switch turn!!
	      action_1_tmp=1;
	      break;
	  }
	// A full action_1 column passes the tuple; a line made by that stone fails it.
	if(action_1_tmp==0) return true;
	if(checklines(board)) return false;
	
	int action_2_tmp = 0;
	for(int m=0; m<rows; m++){
	    if(board[m][action_2]==2){
		board[m][action_2]=0;//switch turn!!
		action_2_tmp=1;
		break;
	    }
	}
	// Here the outcomes flip: a full action_2 column fails, and a line made by its stone passes.
	if(action_2_tmp==0) return false;
	if(checklines(board)) return true;
	
	for(int cc = 0; cc<cols; cc++){
	    // An empty top cell means the column has room, so the assert below holds; rr keeps the
	    // trial row for the undo.
	    if(board[rows-1][cc]==2){//handle this one his way!
		int vv = 0; int rr = 0;
		for(int o=0; o<rows; o++){
		    if(board[o][cc]==2){
			board[o][cc]=1;//switch turn again !!!
			vv=1;
			rr=o; break;
		    }
		}
		assert(vv==1);
		if(checklines(board)) return false;
		// undo the trial move
		board[rr][cc]=2;
	    }
	}
	return toreturn;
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
