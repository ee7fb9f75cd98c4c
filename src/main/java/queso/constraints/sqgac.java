package queso.constraints;

import gnu.trove.TIntArrayList;

import java.util.Arrays;

import queso.core.backtrack;
import queso.core.mid_domain;
import queso.core.qcsp;
import queso.core.stateful;

/**
 * Strong quantified GAC on a tree of the allowed tuples: one level per scope variable, in scope
 * (quantifier) order. A node stays only while it can be part of a winning strategy of this
 * constraint: at a universal level every present value needs a child, at an existential level
 * one does. A value goes when no node of its (level, value) list is left; a universal value lost
 * so fails the constraint.
 */
public class sqgac extends constraint implements stateful {
    public final mid_domain[] variables;

    /**
       The relation, kept for queso.encoding.
    */
    public final predicate_wrapper predicate;

    /**
       offsets[i] is variables[i].offset(): a value plus it indexes the level's child slots.
    */
    final int[] offsets;

    /**
       Values queued for removal by treenode: scope index and value, pairwise.
    */
    final TIntArrayList remove_vars = new TIntArrayList();
    final TIntArrayList remove_vals = new TIntArrayList();

    /**
       The trail of pruned nodes.
    */
    final sqgac_backtrack sqgac_bt = new sqgac_backtrack();

    /**
       The root: the node of variable 0.
    */
    final treenode root;

    /**
       headers[i][a]: the list of the nodes whose parent edge gives variable i the value of index a.
    */
    final treenode[][] headers;

    /**
       Nodes whose subtree lost a child, to check in propagate.
    */
    private treenode[] stack = new treenode[64];
    private int stacksize = 0;

    /**
       The trail of pruned nodes, restored newest first.
    */
    final class sqgac_backtrack extends backtrack {
        private treenode[] nodes = new treenode[256];
        private int size = 0;

        void add_backtrack_item(final treenode n) {
            if(size == nodes.length)
                nodes = Arrays.copyOf(nodes, size * 2);
            nodes[size++] = n;
            backtrack_increment();
        }

        @Override
        protected void backtrack_item() {
            final treenode n = nodes[--size];
            nodes[size] = null;
            n.restore();
        }
    }

    /**
       Builds the tree of the tuples that p accepts over the current domains and keeps the nodes
       of winning strategies; the values left without a node go at the first propagation.
    */
    public sqgac(final mid_domain[] vars, final qcsp q, final predicate_wrapper p) {
        super(vars, q);
        variables = vars;
        predicate = p;
        final int n = vars.length;
        offsets = new int[n];
        final int[] sizes = new int[n];
        headers = new treenode[n][];
        for(int i = 0; i < n; ++i) {
            offsets[i] = vars[i].offset();
            sizes[i] = vars[i].upperbound() + offsets[i] + 1;
            headers[i] = new treenode[sizes[i]];
            for(int a = 0; a < sizes[i]; ++a)
                headers[i][a] = new treenode(i, a, this);
        }
        root = new treenode(vars[0].quant(), sizes[0], this);

        // The table is sorted, so each tuple shares a prefix of the path of the one before.
        final int[][] table = tuples.pred2table(p, vars);
        final treenode[] path = new treenode[n];
        path[0] = root;
        for(int k = 0; k < table.length; ++k) {
            final int[] t = table[k];
            int j = 0;
            if(k > 0)
                while(t[j] == table[k - 1][j])
                    ++j;
            for(; j < n - 1; ++j) {
                final int a = t[j] + offsets[j];
                path[j + 1] = new treenode(vars[j + 1].quant(), j + 1, a, path[j], sizes[j + 1],
                                           this);
                path[j].subtrees[a] = path[j + 1];
                ++path[j].subtreecounter;
            }
            final int a = t[n - 1] + offsets[n - 1];
            path[n - 1].subtrees[a] = new treenode(n - 1, a, path[n - 1], this);
            ++path[n - 1].subtreecounter;
        }

        keep_winning(root);
        final treenode[][] tails = new treenode[n][];
        for(int i = 0; i < n; ++i)
            tails[i] = headers[i].clone();
        link(root, tails);
        for(int i = 0; i < n; ++i)
            for(int v = vars[i].lowerbound(); v <= vars[i].upperbound(); ++v)
                if(vars[i].is_present(v) && headers[i][v + offsets[i]].right == null) {
                    remove_vars.add(i);
                    remove_vals.add(v);
                }
    }

    /**
       Cuts, untrailed, the subtrees below n that belong to no winning strategy.
       @return Whether n itself can be part of one.
    */
    private boolean keep_winning(final treenode n) {
        for(int a = 0; a < n.subtrees.length; ++a) {
            final treenode c = n.subtrees[a];
            if(c != null && !c.leaf && !keep_winning(c))
                c.prune_during_construction();
        }
        return winning(n);
    }

    /**
       Appends the nodes below n to their (level, value) lists, whose last nodes are in tails.
    */
    private void link(final treenode n, final treenode[][] tails) {
        for(int a = 0; a < n.subtrees.length; ++a) {
            final treenode c = n.subtrees[a];
            if(c == null)
                continue;
            final treenode last = tails[c.varabove][a];
            last.right = c;
            c.left = last;
            tails[c.varabove][a] = c;
            if(!c.leaf)
                link(c, tails);
        }
    }

    /**
       @return Whether the node n (root or internal) has the children a strategy needs: all present
               values at a universal level, one at an existential level. Its children must be of
               present values.
    */
    private boolean winning(final treenode n) {
        return n.quant ? n.subtreecounter == variables[n.variable].domsize() : n.subtreecounter > 0;
    }

    private void push(final treenode n) {
        if(stacksize == stack.length)
            stack = Arrays.copyOf(stack, stacksize * 2);
        stack[stacksize++] = n;
    }

    /**
       Prunes the nodes of the values gone from the domains, then the nodes left without the
       children a strategy needs, and removes the values left without a node.
    */
    @Override
    public boolean propagate() {
        for(int i = 0; i < variables.length; ++i) {
            final treenode[] h = headers[i];
            for(int a = 0; a < h.length; ++a)
                if(h[a].right != null && !variables[i].is_present(a - offsets[i]))
                    while(h[a].right != null) {
                        final treenode n = h[a].right;
                        n.prune();
                        push(n.prev);
                    }
        }
        while(stacksize > 0) {
            final treenode n = stack[--stacksize];
            stack[stacksize] = null;
            if(!n.root && n.intree && !winning(n)) {
                n.prune();
                push(n.prev);
            }
        }
        // The root is never cut: when it lacks what it needs, the lists of variable 0 it emptied
        // queue a removal that fails (a universal value, or the last value).
        boolean ok = true;
        for(int k = 0; ok && k < remove_vars.size(); ++k)
            ok = variables[remove_vars.get(k)].remove(remove_vals.get(k));
        remove_vars.resetQuick();
        remove_vals.resetQuick();
        return ok;
    }

    /**
       @return true when every variable is fixed to a tuple still in the tree.
    */
    @Override
    public boolean entailed() {
        treenode n = root;
        for(int i = 0; i < variables.length; ++i) {
            if(!variables[i].unit() || n == null)
                return false;
            n = n.subtrees[variables[i].lowerbound() + offsets[i]];
        }
        return n != null;
    }

    public void add_backtrack_level() {
        sqgac_bt.add_backtrack_level();
    }

    public void backtrack() {
        sqgac_bt.backtrack();
    }
}
