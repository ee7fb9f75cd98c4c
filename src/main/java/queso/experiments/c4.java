package queso.experiments;

import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.variable;

// Connect 4 on arbitrary domains:
class c4 extends qcsp {
  final int rows, cols;

  c4(final int rows, final int cols) {
    super(true, false, false, false, false);

    this.rows = rows;
    this.cols = cols;
  }

  @Override
  public void printsol() {

    System.out.println("True: Board after last move:");

    // For each row:
    for (int i = rows - 1; i >= 0; i--) {
      for (int j = 0; j < cols; j++) {
        // Reads layer rows*cols-1 and prints the top row first. Names must match the
        // board[layer][col][row] variable names exactly.
        final String varname = "board[" + ((rows * cols) - 1) + "][" + j + "][" + i + "]";
        System.out.print(findval(varname) + "  ");
      }
      System.out.println();
    }

    System.out.println("Moves:");
    for (int i = 0; i < rows * cols; i++) {
      System.out.println(i + " : " + findval("move" + i));
    }
  }

  /**
   * Returns the smallest value still present in the named variable. With assertions off, it
   * returns -1 when nothing is found.
   */
  int findval(final String name) {
    for (final variable var : variables) {
      if (var.toString().equals(name)) {
        final mid_domain svar = (mid_domain) var;
        for (int j = svar.lowerbound(); j <= svar.upperbound(); j++) {
          if (svar.is_present(j)) {
            return j;
          }
        }
        assert false : "No value found for variable " + name;
      }
    }
    assert false : "No variable found:" + name;
    return -1;
  }

  /**
   * Fills cells 0 to 8 in turn, 10 on even turns and 11 on odd. It fails if 11 completes a line
   * first or nobody wins, and returns as soon as 10 wins.
   */
  void verifysol() {

    final int[] localboard = new int[9];

    for (int i = 0; i < 9; i++) {
      findval("move" + i);
      assert localboard[i] == 0;
      if (i % 2 == 0) {
        localboard[i] = 10;
      } else {
        localboard[i] = 11;
      }
      // Now, if the board is a win for either,
      // we stop entirely.

      final int won = wins(localboard);

      if (won == 0) {
        assert false : "Claimed true is not a true.";
      }
      if (won == 1) {
        return;
      }
    }

    assert false : "Claimed true is not a true.";
  }

  // Is board (confined to 11, 10, or 0) a win,
  // loss, or draw?
  int wins(final int[] board) {
    // Returns 1 if 10 has a line, else 0 if 11 has one, else 2. Because 10 is checked first, a
    // board with both lines counts as 1.
    return
    // First, check for win:
        board[0] == 10 && board[1] == 10 && board[2] == 10 ||
            board[3] == 10 && board[4] == 10 && board[5] == 10 ||
            board[6] == 10 && board[7] == 10 && board[8] == 10 ||
            board[0] == 10 && board[3] == 10 && board[6] == 10 ||
            board[1] == 10 && board[4] == 10 && board[7] == 10 ||
            board[2] == 10 && board[5] == 10 && board[8] == 10 ||
            board[0] == 10 && board[4] == 10 && board[8] == 10 ||
            board[2] == 10 && board[4] == 10 && board[6] == 10
        ? 1
        :

        board[0] == 11 && board[1] == 11 && board[2] == 11 ||
            board[3] == 11 && board[4] == 11 && board[5] == 11 ||
            board[6] == 11 && board[7] == 11 && board[8] == 11 ||
            board[0] == 11 && board[3] == 11 && board[6] == 11 ||
            board[1] == 11 && board[4] == 11 && board[7] == 11 ||
            board[2] == 11 && board[5] == 11 && board[8] == 11 ||
            // Diagonal:
            board[0] == 11 && board[4] == 11 && board[8] == 11 ||
            board[2] == 11 && board[4] == 11 && board[6] == 11
                ? 0
                : 2;
  }
}
