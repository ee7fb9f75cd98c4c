package queso.experiments;

import java.util.ArrayList;
import java.util.Arrays;

import queso.constraints.or_constraint;
import queso.constraints.sqgac;
import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

// Connect 4 on arbitrary domains:
class c4 extends qcsp {
  final int rows, cols;

  c4(final int rows, final int cols) {
    super(true, false, false, false, false);

    this.rows = rows;
    this.cols = cols;
  }

  /**
   * Builds the game on a rows x cols board (arguments: rows cols linelength, default 3 3 3) in
   * game order, where the first player must make the first line, and decides it.
   */
  public static void main(final String[] args) {
    final int rows = args.length > 0 ? Integer.parseInt(args[0]) : 3;
    final int cols = args.length > 1 ? Integer.parseInt(args[1]) : 3;
    final int len = args.length > 2 ? Integer.parseInt(args[2]) : 3;
    final int n = rows * cols;
    final c4 q = new c4(rows, cols);
    final mid_domain[][][] board = new mid_domain[n][cols][rows];
    final mid_domain[] over = new mid_domain[n + 1];
    final mid_domain[][] height = new mid_domain[n][cols];
    final mid_domain[] move = new mid_domain[n];
    mid_domain[] found = null;

    // The lines: first cell (row, col) and step (row, col).
    final int[][] steps = {{0, 1}, {1, 0}, {1, 1}, {-1, 1}};
    final ArrayList<int[]> lines = new ArrayList<int[]>();
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        for (final int[] s : steps) {
          final int er = r + (len - 1) * s[0];
          if (er >= 0 && er < rows && c + (len - 1) * s[1] < cols) {
            lines.add(new int[] {r, c, s[0], s[1]});
          }
        }
      }
    }

    for (int k = 0; k <= n; k++) {
      // over[k]: a line was made before move k; none before move 0, one after the last move.
      over[k] = new existential(k == n ? 1 : 0, k == 0 ? 0 : 1, q, "over[" + k + "]");
      if (k > 0) {
        // over[k] <-> some line in layer k-1.
        final mid_domain[] lits = Arrays.copyOf(found, found.length + 1);
        lits[found.length] = over[k];
        new or_constraint(lits, new boolean[lits.length], found.length, q);
        if ((k - 1) % 2 == 1) {
          // The second player never makes the first line: over[k] -> over[k-1]. As findline
          // gives over[k-1] -> over[k], this is over[k] <-> over[k-1].
          new or_constraint(new mid_domain[] {over[k - 1], over[k]}, new boolean[2], 1, q);
        }
      }
      if (k == n) {
        break;
      }
      for (int c = 0; c < cols; c++) {
        height[k][c] = new existential(0, k == 0 ? 0 : rows, q, "height[" + k + "][" + c + "]");
        if (k > 0) {
          new sqgac(new mid_domain[] {over[k - 1], height[k - 1][c], move[k - 1], height[k][c]}, q,
              new c4reviseheight_pred(c, rows));
        }
      }
      final mid_domain amove = k % 2 == 1 ? new universal(0, cols - 1, q, "a_move" + k) : null;
      move[k] = new existential(0, cols - 1, q, "move" + k);
      for (int c = 0; c < cols; c++) {
        final mid_domain[] scope = new mid_domain[3 + rows];
        scope[0] = over[k];
        scope[1] = height[k][c];
        scope[2] = move[k];
        for (int r = 0; r < rows; r++) {
          board[k][c][r] = new existential(0, 2, q, "board[" + k + "][" + c + "][" + r + "]");
          scope[3 + r] = board[k][c][r];
          if (k > 0) {
            new sqgac(new mid_domain[] {board[k - 1][c][r], board[k][c][r]}, q,
                new c4boardstate_pred());
          }
        }
        new sqgac(scope, q,
            k % 2 == 0 ? new c4redmove_pred(c, rows) : new c4blackmove_pred(c, rows));
        if (amove != null) {
          // A legal choice of the second player is the move made.
          new sqgac(new mid_domain[] {board[k - 1][c][rows - 1], height[k][c], amove, move[k]}, q,
              new c4purecons_pred(c, rows));
        }
      }
      found = new mid_domain[lines.size()];
      for (int i = 0; i < found.length; i++) {
        final int[] l = lines.get(i);
        final mid_domain[] scope = new mid_domain[len + 2];
        scope[0] = over[k];
        for (int j = 0; j < len; j++) {
          scope[1 + j] = board[k][l[1] + j * l[3]][l[0] + j * l[2]];
        }
        found[i] = new existential(0, 1, q, "line[" + k + "][" + i + "]");
        scope[len + 1] = found[i];
        new sqgac(scope, q, new c4findline_pred(len));
      }
    }

    q.setHeuristic(new c4heuristic(rows, cols, board));
    if (q.establish() && q.search()) {
      q.printsol();
      q.verifysol();
    } else {
      System.out.println("False: the first player cannot force a win.");
    }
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
    for (final mid_domain var : variables) {
      if (var.toString().equals(name)) {
        for (int j = var.lowerbound(); j <= var.upperbound(); j++) {
          if (var.is_present(j)) {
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
   * Plays move0 to move8 on a 3 x 3 board (cell row * 3 + column, row 0 at the bottom), dropping
   * 10 on even turns and 11 on odd in the lowest empty cell of the move's column. It fails if 11
   * completes a line first or nobody wins, and returns as soon as 10 wins.
   */
  void verifysol() {

    final int[] localboard = new int[9];

    for (int i = 0; i < 9; i++) {
      int cell = findval("move" + i);
      while (cell < 6 && localboard[cell] != 0) {
        cell += 3;
      }
      assert localboard[cell] == 0;
      if (i % 2 == 0) {
        localboard[cell] = 10;
      } else {
        localboard[cell] = 11;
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
