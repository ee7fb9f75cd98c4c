package queso.constraints;

import gnu.trove.TIntArrayList;

import java.util.Arrays;

import queso.core.backtrack;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stateful;

/** 
 *  Implementation of Lhomme's algorithm. <br>
 *  Extra optimisation: remembers which tuples were good for variable x, and only uses these when
 *  trying to find new supports. 
 */
public class reginlhomme extends gac_schema implements stateful {
    /**
     *  The full list of tuples, sorted so we can check the
     *  tuples in the same order.
     */
    final TupleH[] tuplelist;
    /**
     *  For each variable and (offset) value, the index in tuplelist of the
     *  last support found, or -1 if none yet.
     */
    final int[][] last_tuple_pointer;
    /**
     *  Length of tuples.
     */
    final int arity;
    
    final reginlhomme_backtrack gsbt;

    /**
     * Undo log for last_tuple_pointer. It holds the same array as the outer class, so a restore
     * changes the live table.
     */
    private final class reginlhomme_backtrack extends backtrack {
	/**
	 * Pointer table restored on backtrack.
	 */
	int [][]last_tuple_pointer;
	final TIntArrayList vars;
	final TIntArrayList vals;
	final TIntArrayList numlist;
	reginlhomme_backtrack(int[][]last_tuple_pointer) {
	    this.last_tuple_pointer = last_tuple_pointer;
	    vars = new TIntArrayList();
	    vals = new TIntArrayList();
	    numlist = new TIntArrayList();
	}
	/**
	 * Entries are removed newest first, so repeated changes to one slot end at its oldest saved
	 * value.
	 */
	public void backtrack_item() {
	    int i = vars.size() - 1;
	    int var = vars.remove(i);
	    int val = vals.remove(i);
	    int num = numlist.remove(i);
	    last_tuple_pointer[var][val] = num;
	}
	void add_backtrack_pair(int var, int val, int num) {
	    vars.add(var);
	    vals.add(val);
	    numlist.add(num);
	    backtrack_increment();
	}
    }
        
    public reginlhomme(mid_domain[] vars, qcsp problem, predicate_wrapper p) {
	super(vars, problem);
	// At least one tuple is required, because vals[0] fails on an empty table.
	int[][] vals = tuples.pred2table(p, variables);
	arity = vals[0].length;
	tuplelist = new TupleH[vals.length];
	TupleComparator2 tc = new TupleComparator2();
	// Sorting must happen before the links are built, because nextValue indices assume that later
	// means higher in sorted order.
	Arrays.sort(vals, tc);
	last_tuple_pointer = new int[arity][];
	for(int v = 0; v < arity; v++) {
	    // Indexed by value + offset(), with one slot per domain value.
	    last_tuple_pointer[v] = new int[variables[v].domsize()];
	    Arrays.fill(last_tuple_pointer[v], -1);
	}

	// Cycles through each variable's present values, one step per tuple, and wraps to lowerbound
	// after upperbound. With domain {0,1,2}, the tuples get 0, 1, 2, 0, 1, and so on.
	int[] redundantTuple = new int[arity];
	//start with the bounds of the lowest values
	for(int v = 0; v < arity; v++) {
	    redundantTuple[v] = variables[v].lowerbound();
	}
	for(int t_number = 0; t_number < vals.length; t_number++) {
	    // A clone is required because the array keeps advancing for later tuples.
	    TupleH t = new TupleH(vals[t_number], redundantTuple.clone(),t_number);

	    tuplelist[t_number] = t;
	    int want_more_pointers = arity;
	    // Backward scan: each earlier tuple's unset nextValue[i] is linked to t when both share
	    // value i. The scan stops once arity links have been set in total.
	    for(int at = t_number - 1; at >= 0; at--) {
		TupleH tp = tuplelist[at];
		for(int i = 0; i < arity; i++) {
		    if((tp.values[i] == t.values[i]) && (tp.nextValue[i] == -1)) {
			tp.nextValue[i] = t_number;
			want_more_pointers--;
		    }
		    if((tp.redundantValues[i] == t.values[i]) && 
			(tp.redundantNextValue[i] == -1)) {
			tp.redundantNextValue[i] = t_number;
		    }
		    if(want_more_pointers == 0) break;
		}
		if(want_more_pointers == 0) break;
	    }

	    for(int v = 0; v < arity; v++) {
		redundantTuple[v]++;
		while((! variables[v].is_present(redundantTuple[v]))
		    && (redundantTuple[v] <= variables[v].upperbound())) {
		    redundantTuple[v]++;
		}
		if(redundantTuple[v] > variables[v].upperbound()) {
		    redundantTuple[v] = variables[v].lowerbound();
		}
	    }
	}
	gsbt = new reginlhomme_backtrack(last_tuple_pointer);

    }
    String tuplist() {
	String str = "";
	for(int i = 0; i < tuplelist.length; i++) {
	    TupleH tmp = tuplelist[i];
	    str += "index: " + i + " " + tmp + "\n";
	}
	return str;
    }

    /**
     * Same build from an explicit table. The caller's array is sorted in place.
     */
    public reginlhomme(mid_domain[] vars, qcsp problem, int[][] vals) {
	super(vars, problem);
	arity = vals[0].length;
	tuplelist = new TupleH[vals.length];
	TupleComparator2 c = new TupleComparator2();
	Arrays.sort(vals, c);

	last_tuple_pointer = new int[arity][];
	for(int v = 0; v < arity; v++) {
	    last_tuple_pointer[v] = new int[variables[v].domsize()];
	    Arrays.fill(last_tuple_pointer[v], -1);
	}

	int[] redundantTuple = new int[arity];
	//start with the bounds of the lowest values
	for(int v = 0; v < arity; v++) {
	    redundantTuple[v] = variables[v].lowerbound();
	}
	for(int t_number = 0; t_number < vals.length; t_number++) {
	    TupleH t = new TupleH(vals[t_number], redundantTuple.clone(),t_number);

	    tuplelist[t_number] = t;
	    int want_more_pointers = arity;
	    for(int at = t_number - 1; at >= 0; at--) {
		TupleH tp = tuplelist[at];
		for(int i = 0; i < arity; i++) {
		    if((tp.values[i] == t.values[i]) && (tp.nextValue[i] == -1)) {
			tp.nextValue[i] = t_number;
			want_more_pointers--;
		    }
		    if((tp.redundantValues[i] == t.values[i]) && 
			(tp.redundantNextValue[i] == -1)) {
			tp.redundantNextValue[i] = t_number;
		    }
		    if(want_more_pointers == 0) break;
		}
		if(want_more_pointers == 0) break;
	    }

	    for(int v = 0; v < arity; v++) {
		redundantTuple[v]++;
		while((! variables[v].is_present(redundantTuple[v]))
		    && (redundantTuple[v] <= variables[v].upperbound())) {
		    redundantTuple[v]++;
		}
		if(redundantTuple[v] > variables[v].upperbound()) {
		    redundantTuple[v] = variables[v].lowerbound();
		}
	    }
	}
	gsbt = new reginlhomme_backtrack(last_tuple_pointer);
    }

    private class TupleH {
	/**
	 * Index of this tuple, where 0 would be first.
	 */
	int id;
       
	/**
	 * int array of values.
	 */
	int[] values;
	/**
	 * Indices in tuplelist of the next tuples with each different values.
	 */
	int[] nextValue;
	
	/**
	 * Same as values for the cycled tuple, but in some cases will have jumped
	 * from last() to first() continually. This is never recorded.
	 */
	int[] redundantValues;
	/**
	 * Same as nextValue, but using redundantValues.
	 */
	int[] redundantNextValue;
	
	TupleH(int[] values, int[]redundantTuple, int i) {
	    this.values = values;
	    nextValue = new int[values.length];
	    Arrays.fill(nextValue, -1);
	    this.redundantValues = redundantTuple;
	    this.redundantNextValue = new int[values.length];
	    Arrays.fill(redundantNextValue, -1);
	}

	@Override
	public String toString() {
	    String tmp = "values: ";
	    for(int i = 0; i < values.length; i++) {
		tmp += values[i] + ", ";
	    }
	    tmp += " nextValue: ";
	    for(int i = 0; i < values.length; i++) {
		tmp += nextValue[i] + ", ";
	    }
	    tmp += " redValues: ";
	    for(int i = 0; i < values.length; i++) {
		tmp += redundantValues[i] + ", ";
	    }
	    tmp += " redNextValue: ";
	    for(int i = 0; i < values.length; i++) {
		tmp += redundantNextValue[i] + ", ";
	    }
	    return tmp;
	}
	
   
    } 


    /**
     * Returns the first valid tuple holding GSValue for GSVar, starting from the recorded
     * pointers, or null if none remains. Exactly one assignment is accepted.
     */
    tuple seekNextSupport(pa assignment, tuple last) {
	assert (assignment.vals.length) == (1);
	int GSVar = assignment.vars[0],GSValue = assignment.vals[0];

	int totalCurrentValue = last_tuple_pointer[GSVar][GSValue + variables[GSVar].offset()];
	//Debug code: with assertions on, find the expected support by linear scan
	int expected = 0;
	boolean debug = false;
	// The assignment runs only with assertions enabled. expected then holds the plain-scan answer
	// that the result is checked against.
	assert debug = true;
	if(debug) {
	    if(expected == -1) expected += 1;
	    while((expected < tuplelist.length) && 
		  ((! tuples.valid(tuplelist[expected].values, variables)) || 
		    (tuplelist[expected].values[GSVar] != GSValue))) {
		expected += 1;
	    }
	}


	int GS_SoFar = totalCurrentValue;
	// The start is raised to the largest, across the other variables, of each variable's smallest
	// pointer over its present values. A -1 pointer keeps that variable's minimum at -1.
	for(int v = 0; v < arity; v++) {
	    if(v == GSVar) continue;
	    int minpointer = last_tuple_pointer[v][variables[v].lowerbound() + variables[v].offset()];
	    for(int i = variables[v].lowerbound() + 1; i <= variables[v].upperbound(); i++) {
		if(variables[v].is_present(i)) {
		    int temp_val = last_tuple_pointer[v][i + variables[v].offset()];
		    if(temp_val < minpointer) minpointer = temp_val;
		}
	    }
	    if(minpointer > GS_SoFar) GS_SoFar = minpointer;
	}

	// GSValue at GSVar and upper bounds elsewhere. A candidate that compares above this ends the
	// search.
	int[] upperTuple = new int[arity];
	for(int v = 0; v < arity; v++) {
	    if(v != GSVar) upperTuple[v] = variables[v].upperbound();
	    else upperTuple[v] = GSValue;
	}
	//Need to find the next tuple with GSVar == GSValue, but this must not
	//be allowed to be less than a value which could not be feasible.


	TupleH ngtmp;
	int ng;

	//Special value -1 means that we haven't found a supporting pointer for
	//every value greater than the corresponding value in GS.
	if(GS_SoFar == -1) { 
	    ng = nextin(GSVar,GSValue, 0);
	}
	else ng = nextin(GSVar,GSValue, GS_SoFar);
	if(ng == -1) {
	    assert(expected == tuplelist.length);
	    return null;
	}
	ngtmp = tuplelist[ng];
	if(tuples.comparetuples(ngtmp.values, upperTuple) > 0) {
	    assert(expected == tuplelist.length);
	    return(null);
	}
	while(! tuples.valid(ngtmp.values, variables)) {
	    ng = ngtmp.nextValue[GSVar];
	    if(ng == -1) {
		assert(expected == tuplelist.length);
		return null;
	    }

	    //We want to go from current tp to a higher tp, without checking
	    //each one individually. Iterate through all non-gsvars, calculating
	    //the (assuming "infinite") position of the first acceptable
	    //value.
	    int so_far = ng;
	    // For each other variable, finds the earliest index at or after ng (or its pointer)
	    // holding any present value. The maximum over all variables is where the jump lands.
	    for(int v = 0; v < arity; v++) {
		if(v == GSVar) continue;
		int lowv = variables[v].lowerbound();
		int offset = variables[v].offset();
		int earliest = nextin(v,lowv,last_tuple_pointer[v][lowv + offset] > ng ?
		    last_tuple_pointer[v][lowv + offset] : ng);
		for(int i = variables[v].lowerbound() + 1;i <= 
			variables[v].upperbound();i++) {
		    if(variables[v].is_present(i)) {
			int tmp = nextin(v,i,last_tuple_pointer[v][i + offset] > ng ?
			    last_tuple_pointer[v][i + offset] : ng);
			if(tmp < earliest) earliest = tmp;
		    }
		}
		if(earliest > so_far) {
		    so_far = earliest;	
		}
	    }
	    int new_ng = nextin(GSVar,GSValue, so_far);
	    // Moves only forward. If the jump gains nothing, the plain nextValue step stands.
	    if(new_ng > ng) {
		assert(!tuples.valid(ngtmp.values, variables));
		ng = new_ng;
	    }
	    ngtmp = tuplelist[ng];
	    if(tuples.comparetuples(ngtmp.values, upperTuple) > 0) {
		assert(expected == tuplelist.length);
		return(null);
	    }
	}
	//Found one.
	gsbt.add_backtrack_pair(GSVar, GSValue + variables[GSVar].offset(), last_tuple_pointer[GSVar][GSValue + variables[GSVar].offset()]);
	last_tuple_pointer[GSVar][GSValue+variables[GSVar].offset()] = ng;
	assert(expected == ng);
	assert tuples.comparetuples(tuplelist[expected].values, ngtmp.values) == 0;
	return(new tuple(ngtmp.values));
    }
    /**
     * Scans from suggestion for a tuple with value at variable. It shortcuts through the redundant
     * link when the cycled value matches, and returns -1 past the end. suggestion must be a valid
     * index.
     */
    private int nextin(int variable,int value,int suggestion) {
	TupleH itstuple = tuplelist[suggestion];
	while(itstuple.values[variable] != value) {
	    if(itstuple.redundantValues[variable] == value) {
		//Either there is no next tuple, or the next tuple is valid because the
		//variable contains value. Either way it is correct.
		assert itstuple.redundantNextValue[variable] == -1 || tuplelist[itstuple.redundantNextValue[variable]].values[variable] == value;
		return(itstuple.redundantNextValue[variable]);
	    }
	    suggestion++;
	    if(suggestion >= tuplelist.length) return(-1);
	    itstuple = tuplelist[suggestion];
	}
	assert suggestion == -1  || tuplelist[suggestion].values[variable] == value;

	return(suggestion);
    }
    /**
     * Cross-checks nextin against a plain linear scan.
     */
    private int nextin_test(int variable,int value,int suggestion) {
	int found = nextin(variable,value, suggestion);
	TupleH t = tuplelist[suggestion];

	while(t.values[variable] != value) {
	    suggestion++;
	    if(suggestion >= tuplelist.length) {
		suggestion = -1;
		break;
	    }
	    t = tuplelist[suggestion];
	}
	assert found == suggestion;
	return found;
    }
    /**
     * gsbt and super levels are always pushed and popped together, so pointer undo stays aligned
     * with the parent's undo.
     */
    public void add_backtrack_level() {
	gsbt.add_backtrack_level();
	super.add_backtrack_level();
    } 
    public void backtrack() {
	gsbt.backtrack();
	super.backtrack();
    } 
    /**
     *  Returns true if all variables are unit.
     */
    public boolean entailed() {
	boolean allunit = true;
	for(int v = 0; v < variables.length; v++) {
	    if(! variables[v].unit()) {
		allunit = false;
		break;
	    }
	}
	if(allunit) return true;
	else return false;
    }
}
