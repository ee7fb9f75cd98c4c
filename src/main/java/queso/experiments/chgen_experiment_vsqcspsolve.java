/*
 * Runs the parent's sweep once, at looseness 0.5, with the blocksolve kind. That kind encodes each
 * instance to a file and times an external solver process.
 */
package queso.experiments;

import java.util.Random;

class chgen_experiment_vsqcspsolve extends chgen_experiment_vsqbf {
    
    public static void main(String[] args) {
	
	looseness = 0.5;
	
	System.out.println("looseness:" + looseness);
	
	Ctype t = Ctype.blocksolve;
	chgen_experiment_vsqcspsolve m = new chgen_experiment_vsqcspsolve();
	m.random = new Random(12345);
	System.out.println("Blocksolve");
	m.runbunch(t);
	
    }
    
}
