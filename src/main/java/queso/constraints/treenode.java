package queso.constraints;

/**
 * A node of the sqgac support tree. The constructor used fixes the node as root, internal, leaf or
 * list header, and exactly one of those flags is true.
 */
class treenode {
    /*
      immutable: the variable at this node's level; -1 for leaves and listheaders.
    */
    final int variable;

    /**
       Denotes whether the variable this node's subtree is quantified
         universally or existentially.
    */
    final boolean quant;

    /**
       Denotes whether this node is a leaf of the tree.
    */
    final boolean leaf;

    /*
      Denotes whether this node is the root of the tree.
    */
    final boolean root;

    /**
       Denotes whether this node is internal, i.e., not a root,
         listheader, or leaf.
    */
    final boolean internal;

    /**
       Denotes whether this node is a listheader.
    */
    final boolean listheader;

    /**
       The pointers to child nodes.
       Note that a value of null denotes a value that's
         not in the subtree.
    */
    final treenode[] subtrees;

    /**
       The pointer to the parent node.
    */
    treenode prev;

    /**
       A counter of the number of non-null child nodes
         that this node has; used to enforce constraint.
    */
    int subtreecounter = 0;

    /**
       Indicates whether this node is currently in the tree.
    */
    boolean intree = true;

    /**
       The pointer to the sibling node to the left.  (i.e., lower value)
    */
    treenode left;

    /**
       The pointer to the sibling node to the right.  (i.e., higher value)
    */
    treenode right;

    /**
       Immutable reference to variable "above" this node (immediate parent)
    */
    final int varabove;

    /**
       Immutable reference to value for variable "above" this node (immediate parent)
    */
    final int valabove;

    //Obsolete debugging identifier
    int nodenumber;

    final sqgac cons;

    //Root node constructor:
    treenode (final boolean quant, final int subtrees, final sqgac c) {
        root = true;
        leaf = false;
        internal = false;
        listheader = false;

        // The root always sits at variable 0 and has no parent, which varabove -1 marks.
        variable = 0;
        varabove = -1;
        valabove = 0;

        this.quant = quant;

        this.subtrees = new treenode[subtrees];

        cons = c;
    }

    //Interior/internal node constructor:
    treenode(final boolean quant, final int variable, final int valabove,
             final treenode prev, final int subtrees, final sqgac c) {
        root = false;
        leaf = false;
        internal = true;
        listheader = false;

        this.quant = quant;
        this.variable = variable;
        // An internal node's parent is always at the previous variable level.
        varabove = variable - 1;

        this.valabove = valabove;

        this.prev = prev;

        this.subtrees = new treenode[subtrees];

        cons = c;
    }

    //Leaf constructor:
    treenode(final int variable, final int valabove, final treenode prev, final sqgac c) {
        root = false;
        leaf = true;
        internal = false;
        listheader = false;

        // Leaves and headers keep variable -1; varabove comes straight from the argument instead.
        this.variable = -1;
        quant = false;
        varabove = variable;
        this.valabove = valabove;

        this.prev = prev;

        cons = c;

        subtrees = null;
    }

    /*
      Header constructor:   (Initializes nodes that have leaf nodes below them
      into the doubly-linked list of sequences that point to satisfying values
      for GAC in a constraint.
    */
    treenode(final int variable, final int valabove, final sqgac c) {
        root = false;
        leaf = false;
        internal = false;
        listheader = true;

        quant = false;
        this.variable = -1;
        this.varabove = variable;
        this.valabove = valabove;

        cons = c;

        subtrees = null;
    }





    // Call this function when a node needs to be pruned in a containing function
    // and will not necessarily go back in possibly multiple times
    void prune_during_construction() {
        // Unlinks the node only from its parent. Nothing is trailed, sibling links and children
        // are left alone, and intree is cleared, so restore cannot bring the node back.
        assert(prev.subtrees[valabove] == this);

        prev.subtrees[valabove] = null;
        --prev.subtreecounter;

        intree = false;
    }

    // Call this function to prune a node and its descendants and remove it from
    // list if appropriate
    void prune() {
        assert(!root && !listheader);
        assert(prev != null);

        // Only this node's slot in the parent is nulled. Descendants keep their slots, which is
        // why restore checks for null before refilling a slot.
        prev.subtrees[valabove] = null;
        --prev.subtreecounter;

        prune_subtree();
    }


    //Prunes nodes, updates list, and adds restorable changes for nodes in the subtree.
    private void prune_subtree() {
        assert(!root && !listheader);
        assert(intree);

        intree = false;

        // Every node that leaves the tree is trailed, so backtracking can call restore on it.
        cons.sqgac_bt.add_backtrack_item(this);

        assert(prev.root || left != null);

        if(right == null && left != null && left.listheader) {
            /*
              We just deleted the last existing support for any v at level varabove
              at tuple level [h, v].
              We need to delete the corresponding value for varabove in order to keep
              the trie current.
            */
            cons.remove_vars.add(varabove);
            // The value is queued relative to offsets[varabove], not as the raw domain value.
            cons.remove_vals.add(valabove - cons.offsets[varabove]);
        }

        // The removed node keeps its own left and right, so restore can splice it back in the same
        // place. This only works if restores run in reverse order of pruning.
        if(right != null) {
            assert(left != null);
            right.left = left;
        }

        if(left != null)
            left.right = right;

        // Children are pruned recursively, and each child is trailed by its own call.
        if(!leaf)
            for(int a = 0; a < subtrees.length; ++a)
                if(subtrees[a] != null)
                    subtrees[a].prune_subtree();
    }



    /**
     * Reverses prune_subtree for one node, and the node must be out of the tree. The parent slot
     * and subtreecounter change only when the slot is empty, so descendants whose slots were never
     * cleared are not counted twice.
     */
    void restore() {
        assert(prev != null);
        assert(leaf || internal);
        assert(prev.subtrees[valabove] == null || prev.subtrees[valabove] == this);
        assert(!intree);

        intree = true;

        //Checking for pointer null is used to act as a lazy method for updating
        // next/prev pointers to prune only non-pruned siblings
        if(prev.subtrees[valabove] == null) {
            ++prev.subtreecounter;
            prev.subtrees[valabove] = this;
        }

        if(left != null)
            left.right = this;

        if(right != null)
            right.left = this;
    }
}
