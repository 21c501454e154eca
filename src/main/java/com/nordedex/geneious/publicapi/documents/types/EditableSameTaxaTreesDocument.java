package com.nordedex.geneious.publicapi.documents.types;

import java.util.List;

import jebl.evolution.trees.Tree;

/**
 * A {@link SameTaxaTreesDocument} whose trees can be replaced.
 */
public interface EditableSameTaxaTreesDocument extends SameTaxaTreesDocument {

    /**
     * Replaces the trees, which must have the same taxa as before.
     */
    void setTrees(List<? extends Tree> trees);
}
