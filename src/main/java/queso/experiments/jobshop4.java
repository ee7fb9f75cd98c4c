package queso.experiments;

import gnu.math.IntNum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.UncheckedIOException;
import java.util.ArrayList;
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

/**
 * this runs n nearly independent copies of a job shop problem.
 * To create a probabilistic schedule, there is a probability assigned
 * to each resource in each copy of the problem that the given resource
 * will be available.
 */
public class jobshop4 {
    public static void main(String argv[]) {
        boolean tree=false;
        System.out.println("Warming up.");
        for(int i=0;i<6;i++)
      runit("prob/la01-5x5.prb",true,600,3,tree,1,10,1000,false,50,false);
  System.out.println("Starting the real experiment without the additional lookahead, with 1 fault.");
  experiment1(false);
  System.out.println("Starting the real experiment without the additional lookahead, with up to 2 faults.");
  experiment2(false);
    }

    private static void experiment1(boolean lookahead){
  boolean tree=false;
  int totalTime=600;
  int pers=3;
  boolean optimize=true;
  for(int instance=1;instance<=10;instance++){
      String file;
      if(instance<10){
    file="prob/la0"+instance+"-5x5.prb";
      }else{
    // Instance 10 yields "la10", because the suffix is instance-10, which is 0.
    file="prob/la1"+(instance-10)+"-5x5.prb";
      }
      // Each instance first runs with p 1 and factor 10 at servicelen 50, then with p 10 and
      // factor 1 for service lengths 10 to 80.
      runit(file,optimize,totalTime,pers,tree,1,10,100,false,50,lookahead);
      for(int servicelen=10;servicelen<=80;servicelen+=10){
    runit(file,optimize,totalTime,pers,tree,10,1,100,false,servicelen,lookahead);
      }
  }
    }

    private static void experiment2(boolean lookahead){
  boolean tree=false;
  int totalTime=600;
  int pers=3;
  boolean optimize=true;
  for(int instance=1;instance<=10;instance++){
      String file;
      if(instance<10){
    file="prob/la0"+instance+"-5x5.prb";
      }else{
    file="prob/la1"+(instance-10)+"-5x5.prb";
      }
      // Range is 1000 here: p 50 gives fault weights 950 and 50, and factor 1 puts the threshold
      // at a thousandth of maxIn.
      runit(file,optimize,totalTime,pers,tree,1,10,1000,false,50,lookahead);
      for(int servicelen=20;servicelen<=80;servicelen+=20){
    runit(file,optimize,totalTime,pers,tree,50,1,1000,false,servicelen,lookahead);
      }
  }
    }

    private static int getnumber(StreamTokenizer st){
      try{
    st.nextToken();
      }catch(IOException e){
    throw new UncheckedIOException(e);
      }
      if(st.ttype != StreamTokenizer.TT_NUMBER)
    throw new NumberFormatException("Error in getnumber");
      // Read and format problems throw, and runit reports the file as unreadable.
      return (int)st.nval;
    }

    /**
     * @param opt true if we're doing branch and bound on the makespans.
     *            If opt is false, then we will simply do a search with
     *            this formulation.
     * @param range the range of the values we will use.
     */
    static void runit(String fn,boolean opt, int maxms, int pers, boolean tree,
          int p, int factor, int range, boolean trues, int servicelen, boolean lookahead){
  int [][] machine=new int [0][];
  int [][] duration = new int [0][];
  int NumberOfMachines=0, NumberOfJobs=0;
  System.out.println("fn:"+fn+" opt:"+opt+" maxms:"+maxms+" pers:"+pers+
         " tree:"+tree+" p:"+p+" trues:"+trues+" servicelen:"+servicelen);
        // Any exception while reading is reported and ends the run, so no model is built.
        try{
      File f=new File(fn);
      //skip the header line
      FileReader fr=new FileReader(f);
      BufferedReader input=new BufferedReader (fr);
      int c;
      while((c=input.read())!='\n' && c!=-1);
      StreamTokenizer st=new StreamTokenizer(input);
      st.eolIsSignificant(false);

      NumberOfJobs = getnumber(st);
      NumberOfMachines = getnumber(st);
      System.out.println(NumberOfJobs+" "+NumberOfMachines+"\n");

      machine=new int [NumberOfJobs][NumberOfMachines];
      duration=new int [NumberOfJobs][NumberOfMachines];
      //read it in...
      for(int i=0;i<NumberOfJobs;i++){
    for(int j=0;j<NumberOfMachines;j++){
        machine[i][j]=getnumber(st);
        duration[i][j]=getnumber(st);
        System.out.print(machine[i][j]+" "+duration[i][j]+"   ");
    }
    System.out.println();
      }
      input.close();
        }catch(Exception e){System.out.println("Problem reading "+fn); return;}

  int maxms_per_per=maxms/pers;
  // Period lengths use integer division. The assert runs only with -ea; without it a remainder is
  // dropped, e.g. 600 over 7 periods gives 85 per period.
  assert maxms % pers == 0;

  jsqcsp js=new jsqcsp(true,false,lookahead,trues,false,tree,true);

  int [][] p_probs = new int [pers][NumberOfMachines];
  //every period and machine gets the same fault weight p.
  for(int i=0;i<pers;i++){
      Arrays.fill(p_probs[i],p);
  }

  IntNum rangeIn=IntNum.make(range);
  // maxIn is range raised to one factor per resource per period, e.g. 100^15 with range 100, 5
  // machines and 3 periods. The scaleIn that follows is maxIn/range*factor, so the availability
  // threshold is factor/range of maxIn: a tenth with range 100 and factor 10, a hundredth with
  // factor 1.
  IntNum maxIn=IntNum.power(rangeIn,NumberOfMachines*pers);

  //the amount to scale back the prior ps by when we are computing the prob
  //that this scenario will occur
  IntNum scaleIn=IntNum.times(IntNum.quotient(maxIn,rangeIn),factor);

  //these are the begin and end times of each resource for job
  //this for each period as well.
  mid_domain [][][] bt=new mid_domain [pers][NumberOfJobs][NumberOfMachines];
  mid_domain [][][] et=new mid_domain [pers][NumberOfJobs][NumberOfMachines];

  //these are the begin and end times of each service.
  mid_domain [][] sbt=new mid_domain [pers][NumberOfMachines];
  mid_domain [][] set=new mid_domain [pers][NumberOfMachines];

  //make the variables
  js.setvars(NumberOfMachines,NumberOfJobs,pers,bt,et,machine,maxms,sbt,set);

  //whether each resource is available in each period.
  mid_domain [][] available=new mid_domain [pers][NumberOfMachines];
  //the probability bound tied to the availability of each resource.
  intnum_bounds [][] priorp=new intnum_bounds [pers][NumberOfMachines];
  /*
    `leftp' is the probibility that if this resource will be available
    during this period, it was available for all resources less than
    machine during this period, and all previous periods.
  */
  intnum_bounds [][] leftp=new intnum_bounds [pers][NumberOfMachines];

  /* 'fault' is an indicator which is zero or 1 depending on if this 
   * resource is faulty for this resource.
   */
  mid_domain[][] fault=new mid_domain[pers][NumberOfMachines];

  mid_domain[][] shadow=new mid_domain[pers][NumberOfMachines];
  mid_domain[] noFault = new mid_domain[pers];

  //make hint vars.
  intnum_bounds [][] herep=new intnum_bounds [pers][NumberOfMachines];

  /* create all the number's we might need */
  int numbersNum = maxms+1;
  // Constants go up to at least 1000 because they are indexed by durations, servicelen, p, range-p
  // and multiples of maxms/pers up to maxms; each of these must stay below numbersNum or the
  // lookup throws.
  if(numbersNum<1001){numbersNum=1001;}
  mid_domain [] numbers= new mid_domain[numbersNum];
  for(int j=0;j<numbers.length;j++)
      numbers[j]= new existential(j,j,js,""+j);

  // This shared constant holds scaleIn; priorp is compared against it to set available.
  bexistential threshold=new bexistential(scaleIn,scaleIn,js,""+scaleIn);
  
  for(int per=0;per<pers;per++){
      for(int resource=0;resource<NumberOfMachines;resource++){
    /*if the first machine of the first period is used, then it is
     * used for sure.  */
    if (per==0 && resource==0)
        leftp[per][resource]=(intnum_bounds) numbers[1];
    else
        leftp[per][resource]=new bexistential(IntNum.zero(),maxIn,js,"leftp["+per+"]["+resource+"]");
    priorp[per][resource]=new bexistential(IntNum.zero(),maxIn,js,"priorp["+per+"]["+resource+"]");
    available[per][resource]=new existential(0,1,js,"available["+per+"]["+resource+"]");
    fault[per][resource]=new universal(0,1,js,"fault["+per+"]["+resource+"]");
    {
        // The two weights always sum to range, e.g. 90 and 10 for range 100 and p 10.
        int [] w = {range-p_probs[per][resource],p_probs[per][resource]};
        ((universal)fault[per][resource]).setweights(w);
    }
    shadow[per][resource]=new existential(0,1,js,"shadow["+per+"]["+resource+"]");
    herep[per][resource]=new bexistential(IntNum.zero(),rangeIn,js,"phere["+per+"]["+resource+"]");
    {
        //tie shadow to available and fault
        mid_domain [] orvals = {available[per][resource],
              fault[per][resource],shadow[per][resource]};
        boolean [] targets = {true,true,true};
        new or_constraint(orvals,targets,2,js);
    }
    {
        //prod is the product of the no-fault weights of all later
        //resources in this period and all resources of later periods.
        IntNum prod=IntNum.one();
        for(int r2=resource+1;r2<NumberOfMachines;r2++)
            prod=IntNum.times(prod,range-p_probs[per][r2]);
        for(int per2=per+1;per2<pers;per2++)
            for(int m2=0;m2<NumberOfMachines;m2++)
          prod=IntNum.times(prod,range-p_probs[per2][m2]);

        // afterMax is the weight of this resource faulting (p) while every later one stays up
        // (range-p each). leftp covers the earlier resources, so together they span all
        // NumberOfMachines*pers factors of maxIn. For the first resource with 5 machines, 3
        // periods, p 10 and range 100, prod is 90^14 and afterMax is 10*90^14.
        IntNum afterMax=IntNum.times(prod,p_probs[per][resource]);
        bexistential afterMaxP = new bexistential
      (afterMax,afterMax,js,"afterMaxP:"+per+","+resource);
        intnum_bounds [] vars = {leftp[per][resource],priorp[per][resource],afterMaxP};
        new product_constraint
      (vars,1,IntNum.one(),IntNum.one(),js);
        
        intnum_bounds [] compvars = {priorp[per][resource],threshold};
        new comparison_constraint(compvars,available[per][resource],1,js);
    }

    /*
     * herep must be compared to p and range-p
     */
    assert(p_probs[per][resource]!=range/2);
    intnum_bounds pval=(intnum_bounds)numbers[p_probs[per][resource]];
    intnum_bounds rangeval=(intnum_bounds)numbers[range-p_probs[per][resource]];

    {
        intnum_bounds [] vars = {herep[per][resource],pval};
        new comparison_constraint(vars,shadow[per][resource],0,js);
    }
    
    {
        intnum_bounds [] vars = {herep[per][resource],rangeval};
        new comparison_constraint(vars,shadow[per][resource],3,js);
    }

    if(per!=0 || resource!=0)
    {
        //leftp chains from the previous resource, or from the last
        //resource of the previous period
        int prior=(resource==0)?per-1:per;
        int priorresource=	(resource==0)?NumberOfMachines-1:resource-1;
        intnum_bounds [] vars={leftp[prior][priorresource],herep[prior][priorresource],leftp[per][resource]};
        new product_constraint(vars,2,IntNum.one(),IntNum.one(),js);
    }
      }
      noFault[per]=new existential(2,js,"nofault["+per+"]");
      {
      mid_domain [] vars = new mid_domain[NumberOfMachines+1];
      vars[NumberOfMachines]=noFault[per];
      for(int j=0;j<NumberOfMachines;j++)
    vars[j]=shadow[per][j];
      boolean [] targs = new boolean[NumberOfMachines+1];
      Arrays.fill(targs,false);
      targs[NumberOfMachines]=true;
      new or_constraint(vars,targs,NumberOfMachines,js);
      }
      

  //now, we have our constraints for the probability of being up.
  //compute the lt vars
  mid_domain[][][] lt=new mid_domain[NumberOfJobs][NumberOfJobs][NumberOfMachines];
  // lt, slt1 and slt2 are created inside the period loop, so each period gets its own ordering
  // choices. Only pairs with j<j2 are filled, and the rest of lt stays null.
  for (int j=0;j<NumberOfJobs;j++){
      for(int j2=j+1;j2<NumberOfJobs;j2++){
    for(int m=0;m<NumberOfMachines;m++){
        lt[j][j2][m]=new existential(2,js,"lt"+j+"<"+j2+",m:"+m);
    }
      }
  }

  //for all resources and jobs, make the service ordering vars
  mid_domain[][] slt1=new mid_domain[NumberOfMachines][NumberOfJobs];
  mid_domain[][] slt2=new mid_domain[NumberOfMachines][NumberOfJobs];
  for (int resource=0;resource<NumberOfMachines;resource++){
      for(int j=0;j<NumberOfJobs;j++){
    slt1[resource][j]=new existential(2,js,"slt1,m:"+resource+",j:"+j);
    slt2[resource][j]=new existential(2,js,"slt2,m:"+resource+",j:"+j);
      }
  }

  //we still have to make all the jobs
  for(int m=0;m<NumberOfMachines;m++){
      for(int j=0;j<NumberOfJobs;j++){
    //make the variables
    bt[per][j][m]=new existential(0,maxms,js,""+per+"begin["+j+"]["+m+"]");
    et[per][j][m]=new existential(0,maxms,js,""+per+"end["+j+"]["+m+"]");

    //make sure that they last the right amount of time
    {
        mid_domain [] vars = {et[per][j][m],bt[per][j][m],numbers[duration[j][m]]};
        int [] w = {1,-1,-1};
        new sum_constraint(vars,w,js);
    }
    
    //make sure that they don't overlap
    if(m>0){
        mid_domain [] vars1 = {et[per][j][m-1],bt[per][j][m]};
        new e_comparison(vars1,numbers[1],-1,js);
    }
      }
  }

  //now make the real domain constraints, that is
  //if a job handles the same machine as another, it either ends
  //before it starts or it starts before it ends
  for (int j=0;j<NumberOfJobs;j++){
      for(int j2=j+1;j2<NumberOfJobs;j2++){
    for(int m=0;m<NumberOfMachines;m++){
        //to make life easier, I did not make
        //these arrays [jobs][machines]...
        //I make them [j][j2][m] because it is semetric
        //so that I just have to make half of them.
        //we will see if this is confusing.
        int pos1position=0,pos2position=0;
        // The third index of bt and et is the operation position within the job, not the machine
        // number, so the position that uses machine m is searched for. Every job must use every
        // machine, or this loop runs past the row and throws.
        while(machine[j][pos1position]!=m)
      pos1position++;
        while(machine[j2][pos2position]!=m)
      pos2position++;
        mid_domain [] vars2 = {et[per][j][pos1position],bt[per][j2][pos2position]};
        new e_comparison(vars2,lt[j][j2][m],-1,js);
        mid_domain [] vars3 = {bt[per][j][pos1position],et[per][j2][pos2position]};
        new e_comparison(vars3,lt[j][j2][m],-2,js);
    }
      }
  }

  //compute the resource usage var.
  for(int j=0;j<NumberOfMachines;j++){
      // A service window stays inside its own period: with maxms 600 and 3 periods, period 1 gets
      // 200 to 400.
      int begin=per*(maxms/pers);
      int end=begin+maxms/pers;
      sbt[per][j]=new existential(begin,end,js,"servicebegin["+per+"]["+j+"]");
      set[per][j]=new existential(begin,end,js,"serviceend["+per+"]["+j+"]");
      //make sure that they last the right amount of time
      //we have constants objects for each number smaller than maxms, 
       //so we know we'll share those objects and not get it wrong...
      {
          mid_domain [] vars = {set[per][j],sbt[per][j],numbers[servicelen]};
          int [] w = {1,-1,-1};
          new sum_constraint(vars,w,js);
      }

      //the service begins at the end of fault[j]
      {
          mid_domain [] vars = {shadow[per][j],sbt[per][j],numbers[1]};
          int [] v = {0,begin,1};
          boolean [] b = {true,false,false};
          new or_constraint_values(vars,v,b,2,js);
      }

      for(int job=0;job<NumberOfJobs;job++){
    {
        mid_domain [] vars = {shadow[per][j],slt1[j][job],slt2[j][job],numbers[1]};
        boolean [] b = {true,false,false,false};
        new or_constraint(vars,b,3,js);
    }
    //find the position of the constant in machine in the jobth line
    int pos1position=0;
    while(machine[job][pos1position]!=j)
        pos1position++;
    {
        mid_domain [] vars = {et[per][job][pos1position],sbt[per][j]};
        new e_comparison(vars,slt1[j][job],-1,js);
    }
    {
        mid_domain [] vars = {bt[per][job][pos1position],set[per][j]};
        new e_comparison(vars,slt2[j][job],1,js);
      }
      }
  }
    for(int j=0;j<NumberOfJobs;j++){
      for(int m=0;m<NumberOfMachines;m++){
    ArrayList<mid_domain> bools = new ArrayList<mid_domain>();
    mid_domain mystart = bt[per][j][m];
    ArrayList<mid_domain> candidates = new ArrayList<mid_domain>();
    int mno = machine[j][m];
    for(int j2=0;j2<NumberOfJobs;j2++){
        if(j2!=j){
      int k=0,j2Mach=0;
      // j2Mach keeps the last position that uses mno, and stays 0 if there is none.
      for(k=0;k<NumberOfMachines;k++)
          if(machine[j2][k]==mno)
        j2Mach=k;
      // Many helper variables share this label, so names in the saved tree do not identify them
      // uniquely.
      mid_domain temp = new existential(0,1,js,"servicebegin["+per+"]["+mno+"]");
      //or start is smaller than et[j2]
      mid_domain [] vals = {mystart,et[per][j2][j2Mach]};
      new e_comparison(vals,temp,0,js);
      bools.add(temp);
      candidates.add(et[per][j2][j2Mach]);
        }
    }
    if(m!=0){
        //or start is bigger than end[j][m-1]
        mid_domain temp = new existential(0,1,js,"servicebegin["+per+"]["+mno+"]");
        mid_domain [] vals = {mystart,et[per][j][m-1]};
        new e_comparison(vals,temp,0,js);
        bools.add(temp);
        candidates.add(et[per][j][m-1]);
    }
    // Service ends on the same machine in this period and all earlier periods are candidate start
    // times.
    for(int service=0;service<=per;service++){
        mid_domain temp = new existential(0,1,js,"servicebegin["+per+"]["+mno+"]");
        mid_domain temp2 = new existential(0,1,js,"servicebegin["+per+"]["+mno+"]");
        {
      //or start is not during the service begginings of each period.
      mid_domain [] vals = {mystart,set[service][mno]};
      new e_comparison(vals,temp,0,js);
        }
        {
      //If there is no service (shadow) then the mno can't be very busy
      boolean [] vali = {true,true,true};
      mid_domain [] vats = {shadow[service][mno],temp,temp2};
      new or_constraint(vats,vali,2,js);
      bools.add(temp2);
        }
        candidates.add(set[service][mno]);
    }
    // Period boundaries up to the next period are candidates too, capped at the last period:
    // period 0 gives 0 and 200, period 2 gives 0, 200 and 400 with maxms 600.
    for(int service=0;service<=per+1 && service<pers;service++){
        mid_domain temp = new existential(0,1,js,"servicebegin["+per+"]["+mno+"]");
        mid_domain [] vals = {mystart,numbers[service*maxms_per_per]};
        new e_comparison(vals,temp,0,js);
        bools.add(temp);
        candidates.add(numbers[service*maxms_per_per]);
    }
        mid_domain [] vals1 = new mid_domain[bools.size()+1];
    for(int k=0;k<bools.size();k++)
        vals1[k]=bools.get(k);
    vals1[bools.size()]=numbers[1];
    boolean []vals2=new boolean[bools.size()+1];
    Arrays.fill(vals2,false);
    new or_constraint(vals1,vals2,bools.size(),js);
      }
  }

  //make sure that the machines are always busy after their first
  //service in the period.
  for(int m=0;m<NumberOfMachines;m++){
      // A service may only start when some job's operation on machine m ends, or at the start of
      // this period (per*maxms/pers).
      mid_domain mystart = sbt[per][m];
      ArrayList<mid_domain> bools = new ArrayList<mid_domain>();
      for(int j=0;j<NumberOfJobs;j++){
    int k=0,j2Mach=0;
    for(k=0;k<NumberOfMachines;k++)
        if(machine[j][k]==m)
          j2Mach=k;
    mid_domain temp = new existential(0,1,js,"servicebegin["+per+"]["+m+"]");
    {
        //or start is smaller than et[j2]
        mid_domain [] vals = {mystart,et[per][j][j2Mach]};
        new e_comparison(vals,temp,0,js);
    }
    bools.add(temp);
      }
      {
    mid_domain temp = new existential(0,1,js,"servicebegin["+per+"]["+m+"]");
    mid_domain [] vals = {mystart,numbers[per*maxms_per_per]};
    new e_comparison(vals,temp,0,js);
    bools.add(temp);
      }
      mid_domain [] vals1 = new mid_domain[bools.size()+1];
      for(int k=0;k<bools.size();k++)
    vals1[k]=bools.get(k);
      vals1[bools.size()]=numbers[1];
      boolean []vals2=new boolean[bools.size()+1];
      Arrays.fill(vals2,false);
      new or_constraint(vals1,vals2,bools.size(),js);
  }

  //make sure that a job is started at a machine when it can start.
  //use `per' to get the faulty resource on the last machine
  //and make sure that the first job on that path starts then.
  if(per>=1){
      for(int m=0;m<NumberOfMachines;m++){
    for(int j=0;j<NumberOfJobs;j++){
        mid_domain temp1 = new existential(2,js,"t1");
        mid_domain temp2 = new existential(2,js,"t2");
        {
      mid_domain [] vals = {bt[per-1][j][m],numbers[per*maxms_per_per]};
      new e_comparison(vals,temp1,-2,js);
        }
        {
      mid_domain [] vals = {temp1,temp2,numbers[1]};
      boolean avc []={true,false,false};
      new or_constraint(vals,avc,2,js);
        }
        {
      mid_domain [] vals = {noFault[per],temp2,numbers[1]};
      boolean avc []={true,false,false};
      new or_constraint(vals,avc,2,js);
        }
        {
      //before
      mid_domain [] vals = {bt[per-1][j][m],bt[per][j][m]};
      new e_comparison(vals,temp2,0,js);
        }
    }
      }
  }

    }//end of the period
    
    //the makespan of each period is the max of the last end times.
    mid_domain [] makespans = new mid_domain[pers];
    for(int per=0;per<pers;per++){
  {
      mid_domain [] vars = new mid_domain[NumberOfJobs+1];
      for(int j=0;j<NumberOfJobs;j++){
    // A job's last operation is at position NumberOfMachines-1, so the makespan is the max of
    // those end times.
    vars[j]=et[per][j][NumberOfMachines-1];
      }
      makespans[per]=new existential(0,maxms,js,"makespans["+per+"]");
      vars[NumberOfJobs]=makespans[per];
      new max_constraint(vars,NumberOfJobs,js);
  }
    }
    
    //setup the universals
    js.pure_setup_universals();

  //set up the pickers
  js.setHeuristic(new random_heuristic());

    {
        stopwatch stops=new stopwatch("GMT");
        stops.start();
        // establish is timed separately from the search. Its result is checked only under -ea, and
        // the search runs even if it fails.
        boolean established = js.establish();
        stops.end();
        System.out.println("Time to establish:"+stops.elapsedMillis());
        assert established;
        stops.start();
        if(opt){
      // With opt, branch and bound runs on the last period's makespan, with all makespans passed
      // along.
      System.out.println(js.bandb2(makespans[pers-1],true,makespans));
        }
        else{
      System.out.println(js.search());
        }
        stops.end();
        System.out.println("Nodes: "+js.numnodes);
        System.out.println( "Time (ms): " + stops.elapsedMillis());
        // Every run writes the same jobshop.dot, so only the last run's tree remains.
        js.savetree("jobshop.dot");
    }

    }
}
