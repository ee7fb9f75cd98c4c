package queso.experiments;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import queso.core.existential;
import queso.core.mid_domain;
import queso.core.qcsp;

public class c4Test {
    /**
       The default game, 3 x 3 with lines of 3, is false: the first player cannot force the first
       line. A minimax over every game, written apart from this code (the first player's line
       wins; the second player's line first, or a full board, loses), says so: each first move
       has a reply after which the first player cannot force a line. To a side column the reply
       is the other side column; to the middle column, the middle column on top of it.
    */
    @Test
    public void default_board() {
        final String printed = ijcai07Test.capture(() -> c4.main(new String[0]));
        assertEquals("False: the first player cannot force a win.", printed.trim());
    }

    /**
       c4heuristic: move0 takes its lower bound; a later mover takes the column that makes four in
       a row on the board left by the previous move, before a lower column; each column is scored
       without the stones tried in the columns before it.
    */
    @Test
    public void heuristic_rules() {
        final qcsp q = new qcsp();
        // Two rows, four columns: three 1-stones and an empty cell at the bottom, the top empty.
        final mid_domain[][][] board = new mid_domain[1][4][2];
        for(int c = 0; c < 4; ++c) {
            final int v = c < 3 ? 1 : 2;
            board[0][c][0] = new existential(v, v, q, "board[0][" + c + "][0]");
            board[0][c][1] = new existential(2, 2, q, "board[0][" + c + "][1]");
        }
        final c4heuristic h = new c4heuristic(2, 4, board);
        assertEquals(1, h.choosevalue(new existential(1, 3, q, "move0")));
        assertEquals(3, h.choosevalue(new existential(0, 3, q, "move1")));
        // One row, 2 1 1 2: column 0 gives 1 1 1 2 (one open triple), column 3 gives 2 1 1 1 (one,
        // no more), not four in a row with column 0's stone.
        final mid_domain[][][] row = new mid_domain[1][4][1];
        for(int c = 0; c < 4; ++c) {
            final int v = c == 0 || c == 3 ? 2 : 1;
            row[0][c][0] = new existential(v, v, q, "row[" + c + "]");
        }
        assertEquals(0, new c4heuristic(1, 4, row).choosevalue(new existential(0, 3, q, "move1")));
    }
}
