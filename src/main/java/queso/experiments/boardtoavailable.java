/*
 * Accepts a pair when the second value is 1 if the first is 2, and 0 otherwise, so the first value
 * fixes the second.
 */
package queso.experiments;

import queso.constraints.predicate_wrapper;
import queso.constraints.tuple;

class boardtoavailable implements predicate_wrapper {

  @Override
  public boolean predicate(final tuple t) {
    if (t.vals[0] == 2) {
      return t.vals[1] == 1;
    } else {
      return t.vals[1] == 0;
    }
  }
}
