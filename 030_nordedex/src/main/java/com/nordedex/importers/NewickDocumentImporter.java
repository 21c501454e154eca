/*
 * Parses Newick text held in memory into rooted trees, using the jebl NewickImporter over a
 * StringReader and returning them in the order the importer yields them; parse failures come back
 * as an unchecked IllegalStateException.
 */
package com.nordedex.importers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

public final class NewickDocumentImporter {
    public static List<RootedTree> getTrees(String treeText) {
        NewickImporter importer = new NewickImporter(new StringReader(treeText), true);
        List<Tree> trees = null;
        try {
            trees = importer.importTrees();
            List<RootedTree> rootedTrees = new ArrayList<RootedTree>();
            for(Tree tree : trees) {
                // Each parsed tree is cast to RootedTree, so a tree the importer does not produce
                // as rooted ends the call with ClassCastException.
                rootedTrees.add((RootedTree)tree);
            }
            return rootedTrees;
        } catch (IOException e) {
            // not expected when reading from a StringReader
            throw new IllegalStateException("IOException reading from StringReader - this should not happen.", e);
        } catch (ImportException e) {
            throw new IllegalStateException("Can't parse previously imported Newick text.", e);
        }
    }
}
