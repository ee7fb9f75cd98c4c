package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4findline_pred implements predicate_wrapper {
  final int linelength;

  c4findline_pred(final int linelength) {
    this.linelength = linelength;
  }

  @Override
  public boolean predicate(final tuple t) {

    // When vals[0] is 1, the tuple holds only if the last value is 1.
    if (t.vals[0] == 1) {
      // Then we are not moving.

      // if this is true, it holds if t is wrong:
      return t.vals[t.vals.length - 1] == 1;
    }

    // vals are:
    // 0: (dead value)
    // 1: old value of this position
    // 2: new proposed value
    // 3 to END-1:
    // the values of spaces below it up its column.
    // the END:
    // this value
    int numconsecutive = 1;
    int vallookingfor;
    int boolval;

    // boolval becomes 1 once linelength equal 0 or 1 values run through vals[1] to vals[end-1]. A
    // 2 breaks the run. For example, linelength 3 with 0,0,2,0 gives no line.
    boolval = 0;

    // since we might come in with either an empty
    // old val or an empty new val, we need to start
    // analysis at the oldval.
    final int end = t.vals.length - 1;
    vallookingfor = t.vals[1];
    for (int i = 2; i < end; i++) {
      final int token = t.vals[i];
      if (vallookingfor == 2) {
        // Don't care about empties:
        if (token == 0 || token == 1) {
          vallookingfor = token;
          numconsecutive = 1;
        }
      } else if (vallookingfor == token) {
        // Then is consecutive:
        numconsecutive++;

        if (numconsecutive == linelength) {
          boolval = 1;
          break;
        }
      } else {
        // Then a different color:
        vallookingfor = token;

        numconsecutive = 1;
      }
    }
    return t.vals[end] == boolval;
  }
}
