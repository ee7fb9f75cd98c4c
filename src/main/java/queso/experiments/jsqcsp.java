package queso.experiments;

import gnu.math.IntNum;
import gnu.math.RatNum;
import gnu.trove.TIntArrayList;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import queso.constraints.constraint;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.universal;

/**
 * The QCSP of the job shop with machine faults: branch and bound on the expected objective
 * (bandb2), universals that stand for all their values once their constraints are entailed
 * (pure_setup_universals), a machine-load lookahead bound and a record of the explored tree.
 */
public class jsqcsp extends qcsp {
    /**
       Whether bandb2 raises the objective's bound by the machine load of the last period.
    */
    final boolean lookahead;

    /**
       Kept like qcsp's flags; nothing reads it.
    */
    final boolean trues;

    /**
       Whether search and bandb2 record the tree they explore.
    */
    final boolean tree;

    /**
       Set by pure_setup_universals.
    */
    boolean pure = false;

    /**
       The schedule given to setvars: sizes, begins and ends [period][job][position], and the
       machine of each job's positions.
    */
    int machines, jobs, periods;
    mid_domain[][][] begins, ends;
    int[][] machine;

    /**
       The objective of the running bandb2, its sense and the variables whose means it reports.
    */
    mid_domain objective;
    boolean minimise;
    mid_domain[] watched;

    /**
       The recorded tree: a label and a parent per node (-1 for the root), and the node below
       which the search now is.
    */
    final ArrayList<String> labels = new ArrayList<String>();
    final TIntArrayList parents = new TIntArrayList();
    int current = -1;

    /**
       The outcome of a subtree that is true: the expected objective and the expected watched
       values of its best strategy. CUT stands for a subtree that is false or cannot beat the
       cutoff it was given; null for a false one.
    */
    static final class outcome {
        final RatNum value;
        final RatNum[] means;

        outcome(final RatNum value, final RatNum[] means) {
            this.value = value;
            this.means = means;
        }
    }

    static final outcome CUT = new outcome(null, null);

    public jsqcsp(final boolean consistency, final boolean fc, final boolean lookahead,
                  final boolean trues, final boolean gacq, final boolean tree,
                  final boolean watchdegree) {
        super(consistency, fc, false, false, gacq, false, watchdegree);
        this.lookahead = lookahead;
        this.trues = trues;
        this.tree = tree;
    }

    /**
       Keeps the schedule's arrays, filled after the call, for the lookahead bound.
    */
    public void setvars(final int machines, final int jobs, final int periods,
                        final mid_domain[][][] begins, final mid_domain[][][] ends,
                        final int[][] machine, final int maxms,
                        final mid_domain[][] servicebegins, final mid_domain[][] serviceends) {
        this.machines = machines;
        this.jobs = jobs;
        this.periods = periods;
        this.begins = begins;
        this.ends = ends;
        this.machine = machine;
    }

    /**
       From now on a universal whose constraints are all entailed when the search reaches it is
       tried with one value, standing for all.
    */
    public void pure_setup_universals() {
        pure = true;
    }

    /**
       Closes the backtrack levels opened since levels had the size depth.
    */
    void unlevel(final int depth) {
        while(levels.size() > depth)
            backtrack();
    }

    /**
       @return Whether, after pure_setup_universals, all the constraints on the universal v are
               entailed, so that one value stands for all.
    */
    @Override
    protected boolean stands_for_all(final mid_domain v) {
        if(!pure)
            return false;
        for(final constraint c : v.constraints)
            if(!c.entailed())
                return false;
        return true;
    }

    /**
       Adds a node below the current one when the tree is recorded.
       @return The current node before, to be restored.
    */
    int node(final String label) {
        final int before = current;
        if(tree) {
            labels.add(label);
            parents.add(current);
            current = labels.size() - 1;
        }
        return before;
    }

    /**
       Records a node of search() in the tree.
    */
    @Override
    protected int entered(final mid_domain v, final int val) {
        return node(v == null ? "true" : v + "=" + val);
    }

    @Override
    protected void left(final int mark) {
        current = mark;
    }

    /**
       Branch and bound on the expected objective: a leaf is worth the objective's value, a
       universal the mean of its children weighted by universal.weight, an existential its best
       true child. A child whose bound after propagation cannot beat the best found above it is
       not searched. Expected values are exact rationals. The problem is left as it was.
       @param minimise Whether lower is better.
       @param watched Variables whose expected values under the best strategy are reported.
       @return The optimal expected objective and the watched means, or that the problem is
               false.
    */
    public String bandb2(final mid_domain objective, final boolean minimise,
                         final mid_domain[] watched) {
        this.objective = objective;
        this.minimise = minimise;
        this.watched = watched;
        final int depth = levels.size();
        add_backtrack_level();
        final outcome o = propagate() ? branch(0, null) : null;
        unlevel(depth);
        if(o == null)
            return "false: no strategy satisfies the problem";
        final StringBuilder sb = new StringBuilder("optimal expected " + objective + ": "
                                                   + show(o.value));
        for(int k = 0; k < watched.length; ++k)
            sb.append("\nexpected ").append(watched[k]).append(": ").append(show(o.means[k]));
        return sb.toString();
    }

    static String show(final RatNum r) {
        return r + " (" + r.doubleValue() + ")";
    }

    /**
       @return Whether a is better than b (b null: no bound).
    */
    boolean beats(final RatNum a, final RatNum b) {
        return b == null || (minimise ? RatNum.compare(a, b) < 0 : RatNum.compare(a, b) > 0);
    }

    /**
       @return The best objective the current node can reach: its lower bound when minimising,
               raised with lookahead by the machine loads of the last period, else its upper
               bound.
    */
    RatNum bound() {
        if(!minimise)
            return IntNum.make(objective.upperbound());
        int b = objective.lowerbound();
        if(lookahead && begins != null)
            for(int m = 0; m < machines; ++m) {
                int first = Integer.MAX_VALUE, load = 0;
                for(int j = 0; j < jobs; ++j)
                    for(int k = 0; k < machine[j].length; ++k) {
                        final mid_domain s = begins[periods - 1][j][k];
                        if(machine[j][k] == m && s != null) {
                            first = Math.min(first, s.lowerbound());
                            load += ends[periods - 1][j][k].lowerbound() - s.lowerbound();
                        }
                    }
                if(load > 0)
                    b = Math.max(b, first + load);
            }
        return IntNum.make(b);
    }

    /**
       Searches from variable i on, the earlier ones being decided.
       @param cutoff Only values that beat it matter (null: any).
       @return The outcome; an exact one always beats the cutoff.
    */
    outcome branch(int i, final RatNum cutoff) {
        while(i < variables.size() && variables.get(i).unit())
            ++i;
        if(i == variables.size()) {
            final RatNum value = IntNum.make(objective.lowerbound());
            current = node("" + value);
            if(!beats(value, cutoff))
                return CUT;
            final RatNum[] means = new RatNum[watched.length];
            for(int k = 0; k < watched.length; ++k)
                means[k] = IntNum.make(watched[k].lowerbound());
            return new outcome(value, means);
        }
        final mid_domain v = variables.get(i);
        if(v.is_functional() || v.quant() && stands_for_all(v)) {
            final int val = v.is_functional() ? v.lowerbound() : choose(v);
            ++numnodes;
            final int parent = node(v + "=" + val);
            v.instantiate(val);
            final outcome o = propagate() ? branch(i + 1, cutoff) : null;
            current = parent;
            return o;
        }
        return v.quant() ? universal_node(i, (universal) v, cutoff) : existential_node(i, v, cutoff);
    }

    /**
       Tries the values of an existential, each child bounded by the best found so far.
    */
    outcome existential_node(final int i, final mid_domain v, final RatNum cutoff) {
        final int depth = levels.size();
        add_backtrack_level();
        outcome best = null;
        boolean cut = false;
        while(true) {
            final int val = choose(v);
            ++numnodes;
            final int inner = levels.size(), parent = node(v + "=" + val);
            add_backtrack_level();
            v.instantiate(val);
            outcome o = null;
            if(propagate()) {
                final RatNum limit = best != null ? best.value : cutoff;
                o = beats(bound(), limit) ? branch(i + 1, limit) : CUT;
            }
            current = parent;
            unlevel(inner);
            if(o == CUT)
                cut = true;
            else if(o != null && (best == null || beats(o.value, best.value)))
                best = o;
            if(v.unit())
                break;
            v.exclude(val);
            if(!propagate())
                break;
        }
        unlevel(depth);
        return best != null ? best : cut ? CUT : null;
    }

    /**
       Takes the weighted mean of the children of a universal; false if one is false. A child
       gets the cutoff under which the mean can still beat the node's cutoff, the children not
       yet searched counted at the node's bound.
    */
    outcome universal_node(final int i, final universal v, final RatNum cutoff) {
        final RatNum bound = bound();
        IntNum rest = IntNum.zero();
        for(int val = v.lowerbound(); val <= v.upperbound(); ++val)
            if(v.is_present(val))
                rest = IntNum.add(rest, v.weight(val));
        final IntNum total = rest;
        RatNum sum = IntNum.zero();
        final RatNum[] sums = new RatNum[watched.length];
        java.util.Arrays.fill(sums, IntNum.zero());
        final int depth = levels.size();
        add_backtrack_level();
        outcome result = null;
        while(true) {
            final int val = choose(v);
            final IntNum w = IntNum.make(v.weight(val));
            rest = IntNum.sub(rest, w);
            RatNum limit = null;
            if(cutoff != null && !w.isZero())
                limit = RatNum.divide(RatNum.add(RatNum.add(RatNum.times(cutoff, total), sum, -1),
                                                 RatNum.times(bound, rest), -1), w);
            ++numnodes;
            final int inner = levels.size(), parent = node(v + "=" + val);
            add_backtrack_level();
            v.instantiate(val);
            outcome o = null;
            if(propagate())
                o = beats(bound(), limit) ? branch(i + 1, limit) : CUT;
            current = parent;
            unlevel(inner);
            if(o == null || o == CUT) {
                result = o;
                break;
            }
            sum = RatNum.add(sum, RatNum.times(w, o.value), 1);
            for(int k = 0; k < sums.length; ++k)
                sums[k] = RatNum.add(sums[k], RatNum.times(w, o.means[k]), 1);
            if(v.unit()) {
                final RatNum value = RatNum.divide(sum, total);
                if(!beats(value, cutoff)) {
                    result = CUT;
                    break;
                }
                for(int k = 0; k < sums.length; ++k)
                    sums[k] = RatNum.divide(sums[k], total);
                result = new outcome(value, sums);
                break;
            }
            v.exclude(val);
            if(!propagate())
                break;
        }
        unlevel(depth);
        return result;
    }

    /**
       Writes the recorded tree as a Graphviz digraph (empty when the tree is not recorded).
    */
    public void savetree(final String file) {
        try(FileWriter out = new FileWriter(file)) {
            out.write("digraph tree {\n");
            for(int n = 0; n < labels.size(); ++n) {
                out.write("  n" + n + " [label=\"" + labels.get(n).replace("\"", "\\\"") + "\"];\n");
                if(parents.get(n) >= 0)
                    out.write("  n" + parents.get(n) + " -> n" + n + ";\n");
            }
            out.write("}\n");
        } catch(IOException e) {
            System.out.println("Problem writing " + file);
        }
    }
}
