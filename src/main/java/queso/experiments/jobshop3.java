package queso.experiments;

import gnu.math.IntNum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.UncheckedIOException;
import java.util.Arrays;

import queso.constraints.comparison_constraint;
import queso.constraints.e_comparison;
import queso.constraints.max_constraint;
import queso.constraints.or_constraint;
import queso.constraints.or_constraint_values;
import queso.constraints.product_constraint;
import queso.constraints.sum_constraint;
import queso.core.bexistential;
import queso.core.existential;
import queso.core.intnum_bounds;
import queso.core.mid_domain;
import queso.core.stopwatch;
import queso.core.universal;

public class jobshop3 {

    /**
     * The first four runs are warm-up; their results are printed like any other.
     */
    public static void main(String[] args) {
        System.out.println("Warming up.");
        String fn="prob/la01-5x5.prb";

        runit(fn, true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, 80 /*service length*/, false /*stronglookahead*/);
        runit(fn, true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, false /*stronglookahead*/);
        runit(fn, true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, false /*stronglookahead*/);
        runit(fn, true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, false /*stronglookahead*/);
        System.out.println("Starting the experiment again with the additional lookahead");
        experiment(true);


    }

    private static void experiment(boolean plookahead) {
        runit("prob/la01-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        // Per instance: one baseline run with p=1 and service length 50, then p=5 with service
        // lengths 10, 20, ... 80.
        for(int i=10; i<=80; i+=10)
            runit("prob/la01-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la02-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la02-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la03-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la03-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la04-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la04-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la05-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la05-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la06-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la06-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la07-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la07-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la08-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la08-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);


        runit("prob/la09-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la09-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);

        runit("prob/la10-5x5.prb", true,600,3/*periods*/,false/*use tree*/,1/*p*/,false /*lookahead*/, 50 /*service length*/, plookahead /*stronglookahead*/);
        for(int i=10; i<=80; i+=10)
            runit("prob/la10-5x5.prb", true,600,3/*periods*/,false/*use tree*/,5/*p*/,false /*lookahead*/, i /*service length*/, plookahead /*stronglookahead*/);
}

    /**
     * Reads the next token as an int. Read errors and non-numeric tokens throw, and runit reports
     * the file as unreadable.
     */
    private static int getnumber(StreamTokenizer s) {
        try { s.nextToken(); } 
	catch (IOException e) { throw new UncheckedIOException(e); }
	if(s.ttype != StreamTokenizer.TT_NUMBER) throw new NumberFormatException("Error in getnumber");
	return (int) s.nval;
    }


    static void runit(String fn,boolean optimal,int maxms, int periods,boolean use_tree,int p, boolean lookahead ,int servicelength , boolean stronger_lookahead) {
	int[][] mach=new int[0][];
	int[][] dur=new int[0][];
	int job=0,numm=0;


	System.out.println("fn:"+fn+" opt:"+optimal+" maxms:"+maxms+" pers:"+periods+ " tree:"+use_tree+" p:"+p+" trues:"+lookahead+" servicelen:"+servicelength);
		
	try {
	    File f=new File(fn);
	    FileReader fr=new FileReader(f);
		   
		BufferedReader br=new BufferedReader(fr);
		// skip the header line
		int c;
		while ((c=br.read())!='\n' && c!=-1) ;

		StreamTokenizer s=new StreamTokenizer(br);
		s.eolIsSignificant(false);

		// File layout after the header: job count, machine count, then one (machine, duration)
		// pair per operation for each job in route order.
		job=getnumber(s);
        numm=getnumber(s);

        System.out.println(job+" "+ numm+"\n");

		mach=new int[job][numm];
		dur=new int[job][numm];

		for(int i=0; i<job; i++) {
		    for(int j=0; j<numm; j++) {
                mach[i][j]=getnumber(s);

				dur[i][j]=getnumber(s);
		
				System.out.print(mach[i][j]+" "+dur[i][j]+"   ");

            }
		    System.out.println();
        }
		br.close();


	} catch(Exception e) { System.out.println("Problem reading "+fn); return; }
		

	// With maxms 600 and periods 3 each period spans 200 time units. The assert makes sure no
	// remainder is lost.
	int timelapse=maxms/periods;
	assert maxms % periods==0;

	jsqcsp S=new jsqcsp(true,false,stronger_lookahead,lookahead,false,use_tree,true);

	// Every slot gets the same fault percentage p.
	int[][] probs=new int[periods][numm];
	for(int v=0; v<periods; v++) Arrays.fill(probs[v],p);

	IntNum N=IntNum.make(100);
	// With periods 3 and numm 5 this is 100^15, one factor of 100 per (period, machine) slot;
	// threshold is one factor less, 100^14.
	IntNum upb=IntNum.power(N,periods*numm);
	IntNum threshold=IntNum.quotient(upb,N);

	mid_domain[][][] begin=new mid_domain[periods][job][numm];
	mid_domain[][][] end=new mid_domain[periods][job][numm];
    mid_domain[][] s_begin=new mid_domain[periods][numm], s_end=new mid_domain[periods][numm];

    S.setvars(numm,job,periods,begin,end,mach,maxms,s_begin, s_end);


    intnum_bounds[][] left_p=new intnum_bounds[periods][numm];
	intnum_bounds[][] prior_p=new intnum_bounds[periods][numm];
	mid_domain[][] available=new mid_domain[periods][numm];
	mid_domain[][] fault=new mid_domain[periods][numm];
	mid_domain[][] shadow=new mid_domain[periods][numm];
	intnum_bounds[][] phere=new intnum_bounds[periods][numm];
	mid_domain[] nofault=new mid_domain[periods];
		
	// constant domains for the values 0..max(maxms,100)
	mid_domain[] constants=new mid_domain[maxms+1>101?maxms+1:101];
	for(int s=0; s<constants.length; s++) constants[s]=new existential(s,s,S,s+"");
	bexistential thresholdconst=new bexistential(threshold,threshold,S,""+threshold);
	for(int j=0; j<periods; j++) {
	    for(int k=0; k<numm; k++) {
			// The first slot's left_p is the constant 1 and has no predecessor, so it gets no
			// product constraint further down.
			if(j==0 && k==0) left_p[j][k]=(intnum_bounds)constants[1];
			else left_p[j][k]=new bexistential(IntNum.zero(),upb,S,"leftp["+j+"]["+k+"]");
			prior_p[j][k]=new bexistential(IntNum.zero(),upb,S,"priorp["+j+"]["+k+"]");
						
			available[j][k]=new existential(0,1,S,"available["+j+"]["+k+"]");
						
			fault[j][k]=new universal(0,1,S,"fault["+j+"]["+k+"]");
			// The two weights always sum to 100, e.g. p=5 gives {95,5}.
			int[] weights={100-probs[j][k], probs[j][k]};
			((universal)(fault[j][k])).setweights(weights);
						
			shadow[j][k]=new existential(0,1,S,"shadow["+j+"]["+k+"]");

			phere[j][k]=new bexistential(IntNum.zero(),IntNum.make(100),S,"phere["+j+"]["+k+"]");

			mid_domain[] ons=new mid_domain[3];
			ons[0]=available[j][k];ons[1]=fault[j][k]; ons[2]=shadow[j][k];
			boolean[] trues=new boolean[3]; trues[0]=true; trues[1]=true; trues[2]=true;

			new or_constraint(ons,trues,2,S);
						
		   // Product of (100 - p) over every slot after (j,k): the rest of period j, then all
		   // later periods. With p=5, j=0, k=0, numm 5 and periods 3 that is 95^14, and ifault2
		   // is 95^14 * 5.
		   IntNum ifault=IntNum.one(); // the fault sofar
		   int dif=0;
		   for(dif=k+1; dif<numm; dif++)
			   ifault=IntNum.times(ifault, 100-probs[j][dif]);
		   for(int dj=j+1; dj<periods; dj++) for(dif=0; dif<numm; dif++)
			   ifault=IntNum.times(ifault,100-probs[dj][dif]);

		   IntNum ifault2 = IntNum.times(ifault,probs[j][k]);
			bexistential efault2=new bexistential(ifault2,ifault2,S, "afterMaxP:"+j+","+k);
						
			intnum_bounds[] terms=new intnum_bounds[3];
			terms[0]=left_p[j][k]; terms[1]=prior_p[j][k]; terms[2]=efault2;

			new product_constraint(terms,1,IntNum.one(),IntNum.one(),S);

			terms=new intnum_bounds[2]; terms[0]=prior_p[j][k];terms[1]=thresholdconst;
						
			new comparison_constraint(terms,available[j][k],1,S);
					
			// shadow estab
						
			assert (probs[j][k] != 50);
						
			intnum_bounds pn=(intnum_bounds)constants[probs[j][k]];
			intnum_bounds p100=(intnum_bounds)constants[100-probs[j][k]];
			terms=new intnum_bounds[2]; terms[0]=phere[j][k];terms[1]=pn;
			new comparison_constraint(terms,shadow[j][k],0,S);
			terms=new intnum_bounds[2]; terms[0]=phere[j][k];terms[1]=p100;
			new comparison_constraint(terms,shadow[j][k],3,S);
					
			if(j==0 && k==0);
			else {
			    // Predecessor of (j,k) in row-major order over periods and machines. k=0 steps
			    // back to the last machine of the previous period, so (1,0) follows (0,numm-1).
			    int prevj=k==0?j-1:j; int prevk=k==0?numm-1:k-1;
			    terms=new intnum_bounds[3]; terms[0]=left_p[prevj][prevk];terms[1]=phere[prevj][prevk];terms[2]=left_p[j][k];
			    new product_constraint(terms,2,IntNum.one(),IntNum.one(),S);
			}
		}
		nofault[j]=new existential(2,S,"nofault["+j+"]");

		mid_domain[] asum=new mid_domain[numm+1];
		asum[numm]=nofault[j];
		for(int s=0; s<numm; s++) asum[s]=shadow[j][s];
				
		boolean[] sumvals=new boolean[numm+1];
		Arrays.fill(sumvals,false);
		sumvals[numm]=true;

		new or_constraint(asum,sumvals,numm,S);

	
		mid_domain[][][] lt=new mid_domain[job][job][numm]; 
		for(int i=0; i<job; i++) for(int in=i+1; in<job; in++) {
		    for(int r=0; r<numm; r++) {
                int mach1=0, mach2=0;
                // Each job's route must list every machine 0..numm-1. These scans have no bound
                // and stop only at the matching position.
                for(; mach[i][mach1]!=r; mach1++);
                for(; mach[in][mach2]!=r; mach2++);
                int tot1=0; int tot2=0;
                // tot1 and tot2 are the summed durations of the operations before machine r, the
                // earliest start of that operation. An order variable exists only when both can
                // start by the end of period j, e.g. by 200 for j=0 with timelapse 200.
                for(int yi=0; yi<mach1; yi++) tot1+=dur[i][yi];
                for(int yin=0; yin<mach2; yin++) tot2+=dur[in][yin];
			
                if(tot1<=(j+1)*timelapse && tot2<=(j+1)*timelapse) {
                    lt[i][in][r]=new existential(2,S,"lt"+i+"<"+in+",m:"+r);
                }
		    }
        }
				
		mid_domain[][] startl1= new mid_domain[numm][job], startl2= new mid_domain[numm][job]; 
		// slt 1, in before servicebegin
						
		for(int ms1=0; ms1<numm; ms1++) {
		    for(int jb1=0; jb1<job; jb1++) {
                int mc1=0;
                for(; mach[jb1][mc1]!=ms1; mc1++);
                int totsof=0;
                for(int sof=0; sof<mc1; sof++) totsof+=dur[jb1][sof];

                if(totsof<=(j+1)*timelapse) {
                    startl1[ms1][jb1]=new  existential(2,S,"slt1,m:"+ms1+",j:"+jb1);
							
                    startl2[ms1][jb1]=new existential(2,S,"slt2,m:"+ms1+",j:"+jb1);
                }
		    }
        }


			int[] timeonmach=new int[job];
			Arrays.fill(timeonmach,0);
			for(int mc=0; mc<numm; mc++) for(int jb=0; jb<job; jb++) {
                // Operations whose earlier work already passes the end of period j get no
                // begin/end variables. Those stay null, and later loops skip null entries.
                if (timeonmach[jb] > (j + 1) * timelapse) {
					;

				}
				else {

					begin[j][jb][mc]=new existential(0,maxms,S,j+"begin["+jb+"]["+mc+"]");

					end[j][jb][mc]=new existential(0,maxms,S,j+"end["+jb+"]["+mc+"]");

					begin[j][jb][mc].set_functional();

					end[j][jb][mc].set_functional();

                    // Coefficients 1, -1, -1 over end, begin and the duration constant tie end to
                    // begin plus the duration, e.g. begin 10 with duration 21 gives end 31.
                    mid_domain[] lengthtimes={end[j][jb][mc],begin[j][jb][mc],constants[dur[jb][mc]]};
					int[] multipliers={1,-1,-1};
					new sum_constraint(lengthtimes,multipliers,S);
								
					// Inside one job and period, an operation's begin is compared with the end of
					// the job's previous operation.
					if(mc>0) {
						mid_domain[] prec={end[j][jb][mc-1],begin[j][jb][mc]};
						new e_comparison(prec,constants[1],-1,S);
					}
				
			}
			timeonmach[jb]+=dur[jb][mc];
		}
				
		for(int i=0; i<job; i++) for(int in=i+1; in<job; in++) {
		    for(int r=0; r<numm; r++) {
                int mach1=0, mach2=0;
                for(; mach[i][mach1]!=r; mach1++);
                for(; mach[in][mach2]!=r; mach2++);


                if((begin[j][i][mach1]==null) || (begin[j][in][mach2]==null))
                    ;

                else {

                    mid_domain[] n1={end[j][i][mach1],begin[j][in][mach2]};
                    new e_comparison(n1,lt[i][in][r],-1,S);

                    mid_domain[] n2={begin[j][i][mach1],end[j][in][mach2]};
                    new e_comparison(n2,lt[i][in][r],-2,S);
                }
		    }
        }
				
		// s_begin[j][mc]
		for(int mc=0; mc<numm; mc++) {
		    // Period j's service window is [j*200, j*200+200] with the default arguments. The sum
		    // below ties s_end to s_begin plus servicelength, so with length 80 s_begin can be at
		    // most j*200+120.
		    s_begin[j][mc]=new existential((j*(maxms/periods)),(j*(maxms/periods))+(maxms/periods),S,
										   "servicebegin["+j+"]["+mc+"]");
		    
					 s_end[j][mc]=new existential((j*(maxms/periods)),(j*(maxms/periods))+(maxms/periods),S,
												  "serviceend["+j+"]["+mc+"]");
					 s_begin[j][mc].set_functional();
					 s_end[j][mc].set_functional();
			
					 mid_domain[] lengthtimes={s_end[j][mc],s_begin[j][mc], constants[servicelength]};
				int[] multipliers={1,-1,-1};
				new sum_constraint(lengthtimes,multipliers,S);
				
				
				// shadow at here implies service begin
				/* shadow -> ~(s_end<servicebegin) |slt1
					 (s_begin<maxms/periods |slt2
					 
					 end()<s_begins | slt1
					 
					 
					 slt1 -> in before
					 slt2 -> in after
				 */
				
				mid_domain[] shimpl={shadow[j][mc], s_begin[j][mc], constants[1]};
				int[] yimpl={0,j*(maxms/periods),1};
				boolean[] nimpl={true,false,false};
				
				new or_constraint_values(shimpl,yimpl,nimpl,2,S);
				
				
				for(int r=0; r<job; r++) {
				    int j2=0;
				    while (mach[r][j2]!=mc) j2++;
				    // Only operations that exist in period j are tied to machine mc's service
				    // window.
				    if(begin[j][r][j2]!=null) {
						mid_domain[] after={shadow[j][mc], startl1[mc][r], startl2[mc][r], constants[1]};
				    	boolean[] aftersigns={true,false,false,false};
						new or_constraint(after,aftersigns,3,S);
						
						mid_domain[] st1={end[j][r][j2],s_begin[j][mc]};
						new e_comparison(st1,startl1[mc][r],-1,S);
						
						mid_domain[] st2={begin[j][r][j2],s_end[j][mc]};
						new e_comparison(st2, startl2[mc][r],1,S);
				    }
		    	}
		    }

    // link each period's start times to the previous period
    if (j >= 1)
    {
        for(int mc1=0; mc1<numm; mc1++)

        {
            for(int jb=0; jb<job; jb++)
            {
                // Links an operation only when it exists in the previous period. The comparison
                // uses that period's boundary j*timelapse, e.g. 200 for j=1.
                if (begin[j - 1][jb][mc1] != null )
                {
                    existential started=new existential(2,S,"t1");
                    existential kept=new existential(2,S,"t2");

                    mid_domain[] startedbefore={begin[j-1][jb][mc1],constants[j*timelapse]};
                    new e_comparison(startedbefore,started,-2,S);



                    mid_domain[] startedkeeps={started,kept,constants[1]};
                    boolean[] posit={true,false,false};

                    new or_constraint(startedkeeps,posit,2,S);

                    mid_domain[] nofaultkeeps={nofault[j],kept,constants[1]};
                    new or_constraint(nofaultkeeps,posit,2,S);


                    mid_domain[] samebegin={begin[j-1][jb][mc1],begin[j][jb][mc1]};
                    new e_comparison(samebegin,kept,0,S);

                }
            }
        }
    }


}



// One makespan per period, the max over each job's latest created end, bounded by maxms.
mid_domain[] makespans=new mid_domain[periods];
for(int a=0; a<periods; a++) {
    mid_domain[] ends1=new mid_domain[job+1];
    for(int h=0; h<job; h++) {
		int mc1=numm-1;
		while(end[a][h][mc1]==null) mc1--;
		ends1[h]=end[a][h][mc1];
	}
    makespans[a]=new existential(0,maxms,S,"makespans["+a+"]");
    ends1[job]=makespans[a];
    new max_constraint(ends1,job,S);
}



    // Runs after every variable and constraint is created and before establish.
    S.pure_setup_universals();

    S.setHeuristic(new random_heuristic()); 

		stopwatch sw=new stopwatch("GMT");
		sw.start();
		boolean res=S.establish();
		sw.end();
		System.out.println("Time to establish:"+sw.elapsedMillis());	

		assert res;
		
		// Restarted so the printed time covers only the search, not establish.
		sw.start();

        if(optimal) {
		    // Optimizes the last period's makespan; all makespans are passed along.
		    System.out.println(S.bandb2((makespans[periods-1]),true, makespans));
		}
		else {
		    System.out.println(S.search());
		}


		sw.end();
		System.out.println("Nodes: "+S.numnodes);
		System.out.println("Time (ms): "+sw.elapsedMillis());
		
	 
    	// Every run uses the same file name.
    	S.savetree("jobshop.dot");
		
    }

}
