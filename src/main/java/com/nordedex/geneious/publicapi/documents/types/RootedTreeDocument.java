package com.nordedex.geneious.publicapi.documents.types;

import jebl.evolution.trees.RootedTree;

/**
 * A document holding a rooted tree.
 */
public interface RootedTreeDocument extends TreeDocument {

    /**
     * @return the (first) tree, rooted.
     */
    RootedTree getTree();
}
