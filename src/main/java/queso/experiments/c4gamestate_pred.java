/*
 * Accepts a triple when the last value equals the first. When the first is 2, it instead requires
 * the last to be tosetval if the middle value is 1, and 2 otherwise.
 */
package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class c4gamestate_pred implements predicate_wrapper {

  final int tosetval;

  c4gamestate_pred(final int tosetval) {
    this.tosetval = tosetval;
  }

  @Override
  public boolean predicate(final tuple t) {
    assert t.vals.length == 3;
    if (t.vals[0] == 2) {
      // Unassigned:
      if (t.vals[1] == 1) {
        return t.vals[2] == tosetval;
      } else {
        return t.vals[2] == 2;
      }
    }

    // other var assigned:
    return t.vals[0] == t.vals[2];
  }
}
