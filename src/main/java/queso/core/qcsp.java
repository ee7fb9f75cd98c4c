package queso.core;

import gnu.math.IntNum;
import gnu.trove.TIntArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;

import queso.constraints.constraint;

/**
 * One quantified CSP. Its variables are quantified in the order in which they are created. Every
 * domain change is trailed, so backtrack() undoes a level exactly; constraints woken by changes
 * wait in a queue that propagate() runs to a fixpoint.
 */
public class qcsp {
    /**
       The integer variables in creation (quantifier) order.
    */
    public final ArrayList<mid_domain> variables = new ArrayList<mid_domain>();

    /**
       The constraints, in creation order; a constraint's constructor adds it.
    */
    public final ArrayList<constraint> constraints = new ArrayList<constraint>();

    /**
       Search nodes visited.
    */
    public int numnodes = 0;

    /**
       Settings kept from the constructor; the constraints' own propagators decide the pruning.
    */
    final boolean consistency, fc, gfc1, gfc, gacq, mddc, watchdegree;

    /**
       Value choice for the search; null for lowest first.
    */
    protected heuristic heuristic = null;

    /**
       Constraints waiting to propagate.
    */
    final ArrayDeque<constraint> queue = new ArrayDeque<constraint>();

    /**
       Stateful constraints, and the level depth at which each was registered.
    */
    final ArrayList<stateful> statefuls = new ArrayList<stateful>();
    final TIntArrayList stateful_depth = new TIntArrayList();

    /**
       Domain trail: per change, the variable and its removed value, old bounds and old size.
    */
    mid_domain[] trail_vars = new mid_domain[1024];
    int[] trail_data = new int[4096];
    int trail_size = 0;

    /**
       Bound trail of the bexistentials: the variable and its old bounds.
    */
    final ArrayList<bexistential> btrail_vars = new ArrayList<bexistential>();
    final ArrayList<IntNum> btrail_bounds = new ArrayList<IntNum>();

    /**
       Per open level, the sizes of both trails when it was opened.
    */
    protected final TIntArrayList levels = new TIntArrayList();

    public qcsp() {
        this(false, false, false, false, false, false, false);
    }

    public qcsp(final boolean consistency, final boolean fc, final boolean gfc1, final boolean gfc,
                final boolean gacq) {
        this(consistency, fc, gfc1, gfc, gacq, false, false);
    }

    public qcsp(final boolean consistency, final boolean fc, final boolean gfc1, final boolean gfc,
                final boolean gacq, final boolean mddc, final boolean watchdegree) {
        this.consistency = consistency;
        this.fc = fc;
        this.gfc1 = gfc1;
        this.gfc = gfc;
        this.gacq = gacq;
        this.mddc = mddc;
        this.watchdegree = watchdegree;
    }

    /**
       Called by the constructor of every constraint: lists it, queues it and, when it keeps
       state, lets it follow the backtrack levels opened from now on.
    */
    public void add_constraint(final constraint c) {
        constraints.add(c);
        enqueue(c);
        if(c instanceof stateful) {
            statefuls.add((stateful) c);
            stateful_depth.add(levels.size() / 2);
        }
    }

    public void setHeuristic(final heuristic h) {
        heuristic = h;
    }

    void enqueue(final constraint c) {
        if(!c.queued) {
            c.queued = true;
            queue.add(c);
        }
    }

    void wake(final ArrayList<constraint> cs) {
        for(int a = 0; a < cs.size(); ++a)
            enqueue(cs.get(a));
    }

    void trail(final mid_domain v, final int removed) {
        if(trail_size == trail_vars.length) {
            trail_vars = java.util.Arrays.copyOf(trail_vars, trail_size * 2);
            trail_data = java.util.Arrays.copyOf(trail_data, trail_size * 8);
        }
        trail_vars[trail_size] = v;
        final int d = trail_size * 4;
        trail_data[d] = removed;
        trail_data[d + 1] = v.lb;
        trail_data[d + 2] = v.ub;
        trail_data[d + 3] = v.size;
        ++trail_size;
    }

    void trail(final bexistential v) {
        btrail_vars.add(v);
        btrail_bounds.add(v.lb);
        btrail_bounds.add(v.ub);
    }

    /**
       Propagates every constraint to a fixpoint.
       @return false on a wipe-out or when a universal value loses its support.
    */
    public boolean establish() {
        for(int a = 0; a < constraints.size(); ++a)
            enqueue(constraints.get(a));
        return propagate();
    }

    /**
       Runs the queued constraints (those woken since the last call) to a fixpoint.
       @return false as for establish; the queue is then empty and the caller backtracks.
    */
    public boolean propagate() {
        while(!queue.isEmpty()) {
            final constraint c = queue.poll();
            c.queued = false;
            if(!c.propagate()) {
                clear_queue();
                return false;
            }
        }
        return true;
    }

    void clear_queue() {
        while(!queue.isEmpty())
            queue.poll().queued = false;
    }

    /**
       Opens a backtrack level for the domains, the bexistential bounds and every stateful
       constraint.
    */
    public void add_backtrack_level() {
        levels.add(trail_size);
        levels.add(btrail_vars.size());
        for(int a = 0; a < statefuls.size(); ++a)
            statefuls.get(a).add_backtrack_level();
    }

    /**
       Undoes everything since the matching add_backtrack_level() and closes that level.
    */
    public void backtrack() {
        assert !levels.isEmpty() : "backtrack without a level";
        final int depth = levels.size() / 2;
        final int bsize = levels.remove(levels.size() - 1);
        final int size = levels.remove(levels.size() - 1);
        while(trail_size > size) {
            --trail_size;
            final int d = trail_size * 4;
            trail_vars[trail_size].restore(trail_data[d], trail_data[d + 1], trail_data[d + 2],
                                           trail_data[d + 3]);
            trail_vars[trail_size] = null;
        }
        while(btrail_vars.size() > bsize) {
            final int last = btrail_vars.size() - 1;
            final bexistential v = btrail_vars.remove(last);
            v.ub = btrail_bounds.remove(2 * last + 1);
            v.lb = btrail_bounds.remove(2 * last);
        }
        for(int a = statefuls.size() - 1; a >= 0; --a)
            if(stateful_depth.get(a) < depth)
                statefuls.get(a).backtrack();
        clear_queue();
    }

    /**
       Decides the QCSP by depth-first search in quantifier order: an existential needs one value
       that leads to true, a universal needs all of them. A functional variable takes its lowest
       value. Pending propagation runs first.
       @return The truth of the problem. On true the domains stay as at the last leaf proved; on
               false all is undone.
    */
    public boolean search() {
        add_backtrack_level();
        final boolean result = propagate() && solve(0);
        if(!result)
            backtrack();
        return result;
    }

    /**
       @return The value the search tries next for v: the heuristic's, else the lowest.
    */
    protected int choose(final mid_domain v) {
        return heuristic != null ? heuristic.choosevalue(v) : v.lowerbound();
    }

    /**
       @return Whether the universal v is tried with one value only, standing for all its values
               (none here; jsqcsp's pure universals).
    */
    protected boolean stands_for_all(final mid_domain v) {
        return false;
    }

    /**
       Called at each node of the search: v takes val, or, with v null, a leaf is proved.
       @return A mark that left() gets when the search leaves the node (a subclass's tree record).
    */
    protected int entered(final mid_domain v, final int val) {
        return 0;
    }

    protected void left(final int mark) {
    }

    /**
       Solves the problem from variable i on, the earlier ones being decided.
    */
    boolean solve(int i) {
        while(i < variables.size() && variables.get(i).unit())
            ++i;
        if(i == variables.size()) {
            left(entered(null, 0));
            return true;
        }
        final mid_domain v = variables.get(i);
        if(v.functional || v.quant() && stands_for_all(v)) {
            final int val = v.functional ? v.lowerbound() : choose(v);
            ++numnodes;
            final int mark = entered(v, val);
            v.instantiate(val);
            final boolean ok = propagate() && solve(i + 1);
            left(mark);
            return ok;
        }
        while(!v.unit()) {
            final int val = choose(v);
            ++numnodes;
            final int depth = levels.size(), mark = entered(v, val);
            add_backtrack_level();
            v.instantiate(val);
            final boolean ok = propagate() && solve(i + 1);
            left(mark);
            if(ok && !v.quant())
                return true;
            // A proved subtree leaves the levels of its existential choices open.
            while(levels.size() > depth)
                backtrack();
            if(!ok && v.quant())
                return false;
            // val failed for an existential or is proved for a universal: go on without it.
            v.exclude(val);
            if(!propagate())
                return false;
        }
        ++numnodes;
        final int mark = entered(v, v.lowerbound());
        final boolean ok = solve(i + 1);
        left(mark);
        return ok;
    }

    /**
       Prints one line per variable: its name and the values left.
    */
    public void printdomains() {
        for(int a = 0; a < variables.size(); ++a)
            System.out.println(variables.get(a) + ":" + variables.get(a).values());
    }

    /**
       Prints each variable with its value (the lowest left).
    */
    public void printsol() {
        for(int a = 0; a < variables.size(); ++a)
            System.out.println(variables.get(a) + " = " + variables.get(a).lowerbound());
    }
}
