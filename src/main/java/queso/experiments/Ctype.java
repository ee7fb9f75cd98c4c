/*
 * Names the modelling and solver choices an experiment can use; runtest branches on the sqgac,
 * schema, QBF and qcspsolve members.
 */
package queso.experiments;

public enum Ctype {

  sqgac,
  gspredicate,
  gspositive,

  trie,
  nightingale,
  nightingaleOneList,
  reginlhomme,
  simplebacktrack,
  simple,
  tableconstraint,
  disjunction,

  // QBF solvers:
  qbfquantor,

  qbfcsbj,

  qbfskizzo,

  qbfquberel,

  qbfqubebj,

  // binary solver:
  qcspsolve,

  blocksolve,

  miniontrie,

  minionn,

  minionnone,

  minionsimple,

  minionrl,

  bordeaux
}
