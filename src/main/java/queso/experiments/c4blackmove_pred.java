package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4blackmove_pred implements predicate_wrapper {
  final int col, rows;

  c4blackmove_pred(final int col, final int rows) {
    this.col = col;
    this.rows = rows;
  }

  @Override
  public boolean predicate(final tuple t) {
    // When vals[0] is 1, every slot from vals[1]+3 onward must be 2.
    if (t.vals[0] == 1) {
      // Then, this has been a NOP.
      for (int j = t.vals[1] + 3; j < t.vals.length; j++) {
        if (t.vals[j] != 2) {
          return false;
        }
      }
      return true;
    } else if (t.vals[1] == rows) {
      // Then this is not addable by white EVEN IF we use
      // this column; so any col size is allowed.
      return t.vals[2] != col;
    } else if (t.vals[2] == col) {
      // We are allowed to set this div.

      // Easiest to check case of illegal move first; if
      // the move were NOT set but we are claiming
      // we move:
      if (t.vals[t.vals[1] + 3] != 1) {
        // Using this column needs slot vals[1]+3 to be 1 and every later slot to be 2. When
        // vals[1] equals rows, any column except col is accepted.
        return false;
      }

      // Furthermore, ensure all following moves are 2.
      for (int j = t.vals[1] + 4; j < t.vals.length; j++) {
        if (t.vals[j] != 2) {
          return false;
        }
      }

      // This assignment is a valid move!
      // A subtle problem:
      // Lazy AND means we can have unassigned moves
      // elsewhere were we have a move here,
      // but that's okay.
      return true;
    } else {
      // Then this use of this column is a non-move.
      // Ensure all following moves are nops:
      for (int j = t.vals[1] + 3; j < t.vals.length; j++) {
        // Any other column leaves the slots from vals[1]+3 onward all 2.
        if (t.vals[j] != 2) {
          return false;
        }
      }

      return true;
    }
  }
}
