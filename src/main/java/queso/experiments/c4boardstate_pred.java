package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4boardstate_pred implements predicate_wrapper {

  @Override
  public boolean predicate(final tuple t) {
    // A first value of 2 accepts any second value; otherwise both must match.
    if (t.vals[0] == 2) {
      // If black doesn't move, it must be that
      // its value has been unassigned.
      return true;
    }
    return t.vals[0] == t.vals[1];
  }
}
