/*
 * Reruns the parent's benchmark grid with only the trie-based external-solver variant, replacing
 * the satisfiable-fraction stopping rule with fixed constraint-count limits per density. runbunch
 * and runtest are inherited unchanged, so instance generation, seeding and file output match the
 * parent.
 */
package queso.experiments;

class ijcai07ex1_minion extends ijcai07ex1{

    /**
     * Assigns the inherited static density, so runtest and the header writer see this loop's
     * value.
     */
    public static void main(String args[]){
        for(density=0.2; density<=0.8; density+=0.3){

            Ctype r6 = Ctype.miniontrie;
            ijcai07ex1_minion e6 = new ijcai07ex1_minion();
            System.out.println("Minion Output");
            e6.runbunch(r6);
        }
    }

    /**
     * Same size and break rules as the parent; only the stop condition for the constraint count
     * differs.
     */
    public void runarity(int arity,Ctype cons) {
	System.out.println("Using modified runarity. arity:" + arity);
        for(int d=2;d<=5;d++){
            int numvars = 25;
            if(d==2)
                numvars = 25;
            else if(d==3)
                numvars = 13;
            else if(d==4)
                numvars = 8;
            else
                numvars = 7;

            //fewer variables at higher arity
            if(arity==7)
                numvars--;
            else if(arity==9)
                numvars -= 2;
            else if(arity==11)
                numvars -= 3;

            if(density==0.8)
                numvars=numvars-2;

            if(arity>numvars || (arity==7&&d>=5) || (arity==9&&d>=4) || (arity==11&&d>=3))
                break;
            
            for(int numcons=(density==0.8)?30:1;numcons<=100;numcons++){
                long timeforsuite = 0;
                long timefortriesuitesns = 0;
                long trieseekcount = 0;
                int numsat=0;
                int limit=(density==0.2)?50:20;
                for(int i = 0;i<limit;i++){
                    timeforsuite += runtest(d,cons,arity,numcons,numvars,i);
                    timefortriesuitesns += snstime;
                    trieseekcount += snscount;
                    numsat += (ifsat?1:0);
                }
                System.out.println("d:" + d + " numcons:" + numcons + " numvars:" + numvars + " time for suite:" + timeforsuite + " time for seekns:" + timefortriesuitesns + " snscount:" + trieseekcount + " numsat:" + numsat + "/" + limit );
                // Each count is run before the check, so the last counts run are 12 at density
                // 0.2, 27 at 0.5, and 30 to 77 at 0.8.
                if(
                    (density==0.2 && numcons>11) ||
                    (density==0.5 && numcons>26) ||
                    (density==0.8 && numcons>76))
                    break;
            }
        }
    }

}
