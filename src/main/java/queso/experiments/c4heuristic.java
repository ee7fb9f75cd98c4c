/*
 * Chooses a column for a move variable on a rows-by-cols grid where each stone drops into the
 * lowest empty cell. choosevalue takes the move index from the variable's name and reads the
 * previous move's grid from the shared domain array, using each cell's upper bound. It then drops
 * a trial stone into each column still in the domain. A column that makes four in a line is
 * returned at once; otherwise the column with the most open three-of-four windows for the mover's
 * colour wins. Cells hold 0 or 1 for the two colours and 2 for empty, with row 0 at the bottom.
 */
package queso.experiments;

import queso.core.heuristic;
import queso.core.mid_domain;
import queso.core.variable;

class c4heuristic implements heuristic {

  int rows;int cols;

  mid_domain [][][] board;

  c4heuristic(int rows, int cols,mid_domain[][][] board){
    this.rows = rows; this.cols = cols;
    this.board = board;
  }

  
  public int choosevalue(variable v){
    mid_domain md = (mid_domain)v;
    assert(!md.unit());

    String name = v.toString();
    int player;
    mid_domain [][] col_shape;
    // The index follows the four-letter or the six-letter prefix. Move 0 takes the domain's lowest
    // value, and move p reads the grid stored at board[p-1], indexed column first.
    if(name.substring(0,4).equals("move")){
      player = Integer.parseInt(name.substring(4));
      if(player==0) return md.lowerbound();
      col_shape = this.board[player-1];
    } else{
      assert name.substring(0,6).equals("a_move") : name;

      player = Integer.parseInt(name.substring(6));
      if(player==0) return md.lowerbound();
      col_shape = this.board[player-1];
    }

    int[][] board=new int[this.rows][];

    for (int i=0; i<rows; i++){
      board[i] = new int[this.cols];
    }
    for(int r = 0; r<rows; r++){
      for(int c = 0; c<cols; c++){
	// Transposes the column-first domains into board[row][col].
	board[r][c] = col_shape[c][r].upperbound();
      }
    }

    assert !checklines(board);

    // pick a winning column if there is one, otherwise the one giving the most open triples
    int maxtriples = 0; int best = md.lowerbound();
    for(int v_i=md.lowerbound(); v_i<=md.upperbound(); v_i++){
      if(md.is_present(v_i)){
	boolean found = false;
	int r;
	for(r = 0; r< rows; r++){
	  if(board[r][v_i] == 2){
	    // Even move indices place colour 0 and odd ones colour 1, in the lowest cell of the column
	    // that holds 2; a full column has no such cell and is skipped.
	    board[r][v_i] = (player%2==0)?0:1;
	    found = true; break;
	  }
	}
	if(found){
	  // The grid is local to this call, so returning before the undo changes nothing outside it.
	  if(checklines(board)) return v_i;

	  int trips;
	  if(player%2==0)
	    trips = red3lines(board);
	  else
	    trips = black3lines(board);
	  // Only a strictly larger count replaces best. If columns 2 and 5 both give 3 windows, column
	  // 2 is kept, and with no count above 0 the result stays md.lowerbound().
	  if(trips > maxtriples){
	    maxtriples = trips;
	    best = v_i;
	  }
	  // Takes the trial stone back before the next column is tried.
	  board[r][v_i] = 2;
	}
      }
    }
    return best;
  }

  /**
   * Counts windows of four cells, over rows, columns and both diagonals, that hold three colour-0
   * stones and one empty cell. Overlapping windows count separately, so on a 7-wide row,
   * 2,0,0,0,2,x,x scores 2.
   */
  int red3lines(int[][] board){
    int c = 0;
    for(int i=0; i<rows; i++){
      for(int j=0; j<cols-3; j++){
	boolean trip =
	  check4for3(board[i][j],board[i][j+1],board[i][j+2],board[i][j+3],0);
	if(trip) c++;
      }
    }
    for(int j=0; j<cols; j++){
      for(int i=0; i<rows-3; i++){
	boolean trip =
	  check4for3(board[i][j],board[i+1][j],board[i+2][j],board[i+3][j],0);
	if(trip) c++;
      }
    }
    for(int j=0; j<cols-3; j++){
      for(int i=0; i<rows-3; i++){
	boolean trip =
	  check4for3(board[i][j],board[i+1][j+1],board[i+2][j+2],board[i+3][j+3],0);
	if(trip) c++;
      }
    }
    for(int j=0; j<cols-3; j++){
      for(int i=3; i<rows; i++){
	boolean trip =
	  check4for3(board[i][j],board[i-1][j+1],board[i-2][j+2],board[i-3][j+3],0);
	if(trip) c++;
      }
    }
    return c;
  }

  // true if three of the four cells hold col and the remaining one is empty (2)
  boolean check4for3(int i, int j, int k, int l, int col){
    // Four stones of col enter the first branch and give false, since the last cell is not empty.
    if(i==col&&j==col&&k==col)
      return l==2;
    else if(i==col&&j==col&&l==col)
      return k==2;
    else if(i==col&&k==col&&l==col)
      return j==2;
    else if(j==col&&k==col&&l==col)
      return i==2;
    return false;
  }
  /**
   * Same window count as red3lines, for colour 1.
   */
  int black3lines(int[][] board){
    int c = 0;
    for(int i=0; i<rows; i++){
      for(int j=0; j<cols-3; j++){
	boolean trip =
	  check4for3(board[i][j],board[i][j+1],board[i][j+2],board[i][j+3],1);
	if(trip) c++;
      }
    }
    for(int j=0; j<cols; j++){
      for(int i=0; i<rows-3; i++){
	boolean trip =
	  check4for3(board[i][j],board[i+1][j],board[i+2][j],board[i+3][j],1);
	if(trip) c++;
      }
    }
    for(int j=0; j<cols-3; j++){
      for(int i=0; i<rows-3; i++){
	boolean trip =
	  check4for3(board[i][j],board[i+1][j+1],board[i+2][j+2],board[i+3][j+3],1);
	if(trip) c++;
      }
    }
    for(int j=0; j<cols-3; j++){
      for(int i=3; i<rows; i++){
	boolean trip =
	  check4for3(board[i][j],board[i-1][j+1],board[i-2][j+2],board[i-3][j+3],1);
	if(trip) c++;
      }
    }
    return c;
  }

  /**
   * True when any row, column or diagonal window of four holds one colour throughout; empty cells
   * never form a line.
   */
  boolean checklines(int[][] arr){
    for(int i=0; i<rows; i++){
      for(int j=0; j<cols-3; j++){
	if((arr[i][j]==0&&arr[i][j+1]==0&&arr[i][j+2]==0
	    &&arr[i][j+3]==0)||(arr[i][j]==1
				&&arr[i][j+1]==1&&arr[i][j+2]==1
				&&arr[i][j+3]==1))
	  return true;
      }
    }
    for(int j=0; j<cols; j++){
      for(int i=0; i<rows-3; i++){
	if((arr[i][j]==0&&arr[i+1][j]==0&&arr[i+2][j]==0
	    &&arr[i+3][j]==0)||(arr[i][j]==1
				&&arr[i+1][j]==1&&arr[i+2][j]==1
				&&arr[i+3][j]==1))
	  return true;
      }
    }
    for(int j=0; j<cols-3; j++){
      for(int i=0; i<rows-3; i++){
	if((arr[i][j]==0&&arr[i+1][j+1]==0&&arr[i+2][j+2]==0
	    &&arr[i+3][j+3]==0)||(arr[i][j]==1
				  &&arr[i+1][j+1]==1&&arr[i+2][j+2]==1
				  &&arr[i+3][j+3]==1))
	  return true;
      }
    }
    for(int j=0; j<cols-3; j++){
      for(int i=3; i<rows; i++){
	if((arr[i][j]==0&&arr[i-1][j+1]==0&&arr[i-2][j+2]==0
	    &&arr[i-3][j+3]==0)||(arr[i][j]==1
				  &&arr[i-1][j+1]==1&&arr[i-2][j+2]==1
				  &&arr[i-3][j+3]==1))
	  return true;
      }
    }
    return false;
  }

}
