package com.nordedex.geneious.publicapi.documents.types;

import java.util.List;

import jebl.evolution.trees.Tree;

/**
 * A document holding trees that all have the same taxa (for example alternative trees for one alignment).
 */
public interface SameTaxaTreesDocument extends TreeDocument {

    /**
     * @return the trees (at least one).
     */
    List<? extends Tree> getTrees();
}
