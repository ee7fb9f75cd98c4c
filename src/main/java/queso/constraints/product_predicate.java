/*
 * Holds when c1 times every value except the one at index xi equals c2 times the value at xi; with
 * c1=c2=1 and xi=0, (6,2,3) gives 1·2·3 = 6 = 1·6, so it holds.
 */
package queso.constraints;

class product_predicate implements predicate_wrapper {
    int xi;
    int c1;
    int c2;
    product_predicate(int c1, int c2, int xi) {
	this.c1 = c1;
	this.c2 = c2;
	this.xi = xi;
    }
    public boolean predicate(tuple vals) {
	int lhs = c1;
	for(int i = 0; i < vals.vals.length; i++) {
	    if(i == xi) continue;
	    lhs *= vals.vals[i];
	}
	return lhs == (c2 * vals.vals[xi]);
    }
}
